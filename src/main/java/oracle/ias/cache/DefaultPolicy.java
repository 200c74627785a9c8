package oracle.ias.cache;

/**
 * The built-in capacity policy: every candidate may be evicted, since the
 * callers already pick the candidates by priority.
 */
public class DefaultPolicy extends CapacityPolicy {

    public DefaultPolicy() {
    }

    public boolean policy(ObjectStatus victim, AggregateStatus stats,
        long now) {
        // Every candidate may be evicted.
        return true;
    }

    public boolean policy(ObjectStatus victim, AggregateStatus regionStats,
        long now, ObjectStatus newObject) {
        // Every candidate may be evicted.
        return true;
    }
}
