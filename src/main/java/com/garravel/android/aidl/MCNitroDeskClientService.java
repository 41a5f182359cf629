/*
 * Implements a bound Android service whose binder lets an agent app register with this client and
 * ask it for configuration. A registration is accepted only when the package name and its first
 * signing certificate match one of two hard-coded pairs, and the binder caller's uid owns that
 * package. An accepted request is stored in the static _reg, announced by a broadcast and, if it
 * is not itself a reply, echoed back to the agent by binding to the agent's service. sendCommand
 * later reuses _reg to bind again and deliver XML. All binds share one static mConnection, and
 * each bind unbinds the previous one first.
 */
package com.garravel.android.aidl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class MCNitroDeskClientService extends Service {
	/**
	 * Compared against the character form of the first signing certificate of the claimed package.
	 */
	protected static final String SIGNATURE_NITRODESK_TOUCHDOWN_1x = "308201e53082014ea00302010202044bfb593f300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3130303532353034353934335a170d3131303532353034353934335a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100b9b49b228fe17344704902ac19d927d59b240f5fc0ca4cd94349ef7e0ec2ffff129fd55661905425bbed9f645937ff648a67199fc6997c1fe7cf8d44bdb935bdd220e98ea6f4cecb314775a18aed495d7774bcc373773d83ac77635d301c725f9556d8e057c385d43bcfa2f4ef78e31d7db21dcc6b427a65ef041e1ff4243eb30203010001300d06092a864886f70d0101050500038181002923559617c392b025c6ad0b8c0737899fb2be7b7f9cc196165ec9a6ac1d05881e62b2e92aaa9fdd89fe72877b2028a03b5597132c1d1d72866a739674df1461883b6ff7196915918576d1c7c6b861d79eb5663715bc7c84789b56145b8df3bd124e593ba905dff153b74d98620f23897863f05faf66bb6cc8384cdcee694085";
	protected static final String SIGNATURE_NITRODESK_TOUCHDOWN_2x = "308201e53082014ea00302010202044bfb593f300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3130303532353034353934335a170d3131303532353034353934335a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100b9b49b228fe17344704902ac19d927d59b240f5fc0ca4cd94349ef7e0ec2ffff129fd55661905425bbed9f645937ff648a67199fc6997c1fe7cf8d44bdb935bdd220e98ea6f4cecb314775a18aed495d7774bcc373773d83ac77635d301c725f9556d8e057c385d43bcfa2f4ef78e31d7db21dcc6b427a65ef041e1ff4243eb30203010001300d06092a864886f70d0101050500038181002923559617c392b025c6ad0b8c0737899fb2be7b7f9cc196165ec9a6ac1d05881e62b2e92aaa9fdd89fe72877b2028a03b5597132c1d1d72866a739674df1461883b6ff7196915918576d1c7c6b861d79eb5663715bc7c84789b56145b8df3bd124e593ba905dff153b74d98620f23897863f05faf66bb6cc8384cdcee694085";

	
	/**
	 * Each package name is accepted only together with its own signature.
	 */
	protected static final String PACKAGE_NITRODESK_TOUCHDOWN_1x = "com.nitrodesk.nitroid";
	protected static final String PACKAGE_NITRODESK_TOUCHDOWN_2x = "com.nitrodesk.droid20.nitroid";
	/**
	 * Action of the broadcast sent after every accepted registration.
	 */
	public static final String INTENT_NITRODESK_SERVICE = "net.quaritor.mobicontrol.NITRODESK_SERVICE";
	public static final String     MDM_CLIENT_NAME = "SOTI";
	
	/**
	 * XML sent by the delayed send in requestConfig; stays null until something assigns it.
	 */
	public static String cachedXML;
	/**
	 * Last accepted registration; its client name, package and service class address every bind
	 * made by sendCommand.
	 */
	static RegisterRequest _reg;
	
	/**
	 * The single current connection; each new bind first unbinds this one and then replaces it.
	 */
	static MDMAgentServiceConnection mConnection;
	
	private final IMDMClientService.Stub mBinder = new IMDMClientService.Stub() {
	
		@Override
		public ServiceResponse doRegister(RegisterRequest reg) throws RemoteException {
			Log.d("soti", "Received Registration service call from :"+reg.agentPackageName);
			ServiceResponse resp = null;
			Context ctx = getApplicationContext();
			// The name and signature check alone would accept any caller that names a valid
			// package, so the uid check ties the claim to the actual caller.
			if(validatePackageName(ctx, reg.agentPackageName) && isCallerPackage(ctx, reg.agentPackageName)){
				resp = new ServiceResponse(0, "Registration done");
				Log.d("soti", "Signature validated");
				// 0 marks a fresh request. Setting 1 before echoing it back lets a returned reply
				// pass through here without being echoed again, so the exchange ends after one
				// round trip.
				if (reg.isResponse == 0)
				{
					//update the client name for returning from broadcasted CommandRegister response
					reg.isResponse = 1;
					reg.clientName = MDM_CLIENT_NAME;
					sendRegistrationCommand(ctx , reg);
				}
	
				// Stored after the echo, so _reg holds the same mutated object, with isResponse 1
				// and the client name set.
				_reg = reg;
				
				Intent intent = new Intent(INTENT_NITRODESK_SERVICE);
				ctx.sendBroadcast(intent);
				
			}else{
				Log.d("soti", "Signature validation failed");
				// Failure is code 1; success above is code 0.
				resp = new ServiceResponse(1, "Signature check failed");
			}
			
			return resp;
		}
	
		@Override
		public ServiceResponse doCommand(String message) throws RemoteException {
			return null;
		}
	
		@Override
		public ServiceResponse configComplete(String message)
				throws RemoteException {
			// Only logs the message and acknowledges it.
			ServiceResponse resp = new ServiceResponse(0, "Configuration complete request");
			Log.d("soti", "Configuration completed :"+message);
			return resp;
		}
	
		@Override
		public ServiceResponse requestConfig() throws RemoteException {
			
			ServiceResponse resp = new ServiceResponse(0, "Request Configuration request");
			Log.d("soti", "request Config received.");
			
			// The caller gets its response at once, and the XML is sent about one second later on
			// a separate thread. An interrupt only cuts the wait short.
			Thread thrd = new Thread()
			{
				@Override
				public void run()
				{
					try {
						sleep(1000);
					}catch(InterruptedException ex){}
					// If no registration has been stored yet, sendCommand logs and returns without
					// binding.
					sendCommand(getApplicationContext() , cachedXML);
				}
			};
			thrd.start();
			
			return resp;
			
		}

	};
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("soti", "Received Client service BIND request");
		return mBinder;
	}

	
	/**
	 * Sends an application registration command to device.
	 * @param ctx - The owner context to use to send the event
	 * @param reg - Registration packet received from the sender.
	 */
	public static synchronized void sendRegistrationCommand(Context ctx, RegisterRequest reg)
	{
		// Unbind failures are logged and ignored, so the new bind still goes ahead.
		if (mConnection != null)
		{
			try {
				ctx.unbindService(mConnection);
			}catch(Exception ex) { Log.e("MDMTDClient" , ex.getMessage()); }
		}
		CommandRegister regcmd = new CommandRegister(ctx,reg);
		mConnection = new MDMAgentServiceConnection(regcmd);
		
		// Explicit intent: the action comes from clientName and the component from the agent's
		// package and service class. BIND_AUTO_CREATE starts the agent service if needed.
		Intent intent = new Intent(reg.clientName);
		intent.setClassName(reg.agentPackageName, reg.agentServiceClassName);
		ctx.bindService(intent, mConnection, BIND_AUTO_CREATE);
		
	}

	/**
	 * Sends a command to MobiControl service.
	 * @param ctx - The owner context to use to send the event
	 * @param xml - Configuration xml which needs to be sent to the client
	 */
	public static synchronized void sendCommand(Context ctx, String xml)
	{
		// Precondition: a registration must have been accepted, because its fields form the bind
		// target.
		if (_reg == null)
		{
			Log.d("soti", "MDM Client not yet connected to agent, need a registration to come in");
			return;
		}
		
		if (mConnection != null)
		{
			try {
				ctx.unbindService(mConnection);
			}catch(Exception ex) { Log.e("soti" , "Failed to unbind" , ex); }
		}
		CommandBase cmdobj = new CommandBase(ctx, xml);
		mConnection = new MDMAgentServiceConnection(cmdobj);
		
		Intent intent = new Intent(_reg.clientName);
		intent.setClassName(_reg.agentPackageName, _reg.agentServiceClassName);
		ctx.bindService(intent, mConnection, BIND_AUTO_CREATE);
		
	}

	 //Accepts only agent packages whose name and signature match a known agent
	 protected boolean validatePackageName(Context ctx, String pkg) { return pkg != null && validatePackage(ctx, pkg); }

	 //True only when the calling binder uid owns the given package
	 private boolean isCallerPackage(Context ctx, String pkg)
	 {
		// This may be null for an unknown uid, and several packages can share one uid, so every
		// entry is checked.
		String[] pkgs = ctx.getPackageManager().getPackagesForUid(Binder.getCallingUid());
		if (pkgs != null)
		{
			for (String p : pkgs)
			{
				if (pkg.equals(p))
					return true;
			}
		}
		return false;
	 }
	
	 public static boolean validatePackage(Context ctx, String pkg)
	 {
		try {
			// A missing package or missing signatures throws and falls through to false. Only the
			// first certificate is compared.
			PackageInfo info = ctx.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
			String currentSignature = info.signatures[0].toCharsString();
			return validatePackage(pkg, currentSignature);
		}catch(Exception ex){}
		return false;
	 }

	 
	 private static boolean validatePackage(String pkg, String signature)
		{
			// The name and the signature must both come from the same pair.
			if ((pkg.equals(PACKAGE_NITRODESK_TOUCHDOWN_1x) && signature.equals(SIGNATURE_NITRODESK_TOUCHDOWN_1x)) ||
				(pkg.equals(PACKAGE_NITRODESK_TOUCHDOWN_2x) && signature.equals(SIGNATURE_NITRODESK_TOUCHDOWN_2x)))
			{
				return true;
			}
			
			return false;
		}
	 
	public static boolean isConnected() {
		
		// True only when a connection object exists, reports itself connected, and a registration
		// is stored.
		return (mConnection != null && mConnection.isConnected() && _reg != null);
	}
	
}
