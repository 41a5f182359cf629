package net.quaritor.mobicontrol.datacollection.items;

/**
 * An item the device collects: negative ids are built-in items, positive ids custom data items;
 * a non-zero rule id ties the item to a telecom expense rule.
 */
public class CollectedItem {
    private final int id;
    private final int ruleId;

    public CollectedItem(final int id, final int ruleId) {
        this.id = id;
        this.ruleId = ruleId;
    }

    public int getId() {
        return id;
    }

    public int getRuleId() {
        return ruleId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CollectedItem)) {
            return false;
        }
        final CollectedItem that = (CollectedItem) o;
        return id == that.id && ruleId == that.ruleId;
    }

    @Override
    public int hashCode() {
        return 31 * id + ruleId;
    }

    @Override
    public String toString() {
        return "CollectedItem{id=" + id + ", ruleId=" + ruleId + '}';
    }
}
