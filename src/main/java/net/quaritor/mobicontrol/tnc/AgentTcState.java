/*
 * Lists the agent's terms-and-conditions states, each carrying an integer code used for storage.
 */
package net.quaritor.mobicontrol.tnc;

public enum AgentTcState {
	
	BEFORE_TC_STATUS_KNOWN(0), //initial state without pending tc status known
	FIRST_ENROLLMENT_TC_REJECTED(1),
	FIRST_ENROLLMENT_TC_ACCEPTED(2),
	FIRST_ENROLLMENT_TC_PENDING(3),
	POST_ENROLLMENT_TC_REJECTED(4),
	POST_ENROLLMENT_TC_ACCEPTED(5),
	POST_ENROLLMENT_TC_PENDING(6),
	NO_PENDING_TC(7);

	private int intValue;
	
	private AgentTcState(int intVal){
		this.intValue = intVal;
	}
	
	public int getIntValue(){
		return this.intValue;
	}
	
	public static AgentTcState fromInt(final int intVal){
		// Indexes values() directly, so codes must equal declaration order; an out-of-range code
		// throws ArrayIndexOutOfBoundsException.
		return values()[intVal];
	}
}
