package ralradex.concurrent;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Double which can be accessed atomically
 *
 */
@SuppressWarnings("serial")
public class AtomicDouble extends Number {

    /**
     * The value is held as its raw IEEE 754 bit pattern in an AtomicLong. For example, 1.0 is
     * stored as 0x3FF0000000000000.
     */
    private AtomicLong m_bits;

    /**
     * Create a new AtomicDouble with initial value of 0.0.
     */
    public AtomicDouble() {
        this(0.0);
    }

    /**
     * Create a new AtomicDouble with the specified value.
     *
     * @param initial initial value
     */
    public AtomicDouble(double initial) {
        m_bits = new AtomicLong(Double.doubleToLongBits(initial));
    }

    /**
     * Sets to the specified value.
     *
     * @param val new value
     */
    public final void set(double val) {
        // This writes through AtomicLong, so other threads see the new value on their next get.
        m_bits.set(Double.doubleToLongBits(val));
    }

    /**
     * Gets the current value.
     *
     * @return current value
     */
    public final double get() {
        return Double.longBitsToDouble(m_bits.get());
    }

    /**
     * Atomically sets the value to the given updated value and returns the
     * previous value.
     *
     * @param newVal the new value
     * @return previous value
     */
    public final double getAndSet(double newVal) {
        return Double.longBitsToDouble(m_bits.getAndSet(Double.doubleToLongBits(newVal)));
    }

    /**
     * Atomically sets the value to the given updated value if the current value
     * is equal to the expected value.
     *
     * @param expected expected value
     * @param newVal new value
     * @return {@code true} if new value was set, {@code false} otherwise
     */
    public final boolean compareAndSet(double expected, double newVal) {
        // The comparison is on bit patterns, not ==. Because 0.0 and -0.0 have different bits,
        // expecting 0.0 fails while the value is -0.0. NaN does match NaN, since doubleToLongBits
        // collapses all NaNs to one pattern.
        return m_bits.compareAndSet(Double.doubleToLongBits(expected), Double.doubleToLongBits(newVal));
    }

    /**
     * Atomically sets the value to the given updated value if the current value
     * is equal to the expected value.
     *
     * <p>May fail spuriously and does not provide ordering guarantees, so is
     * only rarely an appropriate alternative to {@code compareAndSet}.
     *
     * @param expected expected value
     * @param newVal new value
     * @return {@code true} if new value was set, {@code false} otherwise
     */
    public final boolean weakCompareAndSet(double expected, double newVal) {
        return m_bits.weakCompareAndSet(Double.doubleToLongBits(expected), Double.doubleToLongBits(newVal));
    }

    @Override
    public int intValue() {
        // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2. NaN gives 0, and
        // values out of range clamp to the int limits.
        return (int) get();
    }

    @Override
    public long longValue() {
        return (long) get();
    }

    @Override
    public float floatValue() {
        return (float) get();
    }

    @Override
    public double doubleValue() {
        return get();
    }
}
