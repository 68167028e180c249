/* Stand-in for the platform's kd.bos.extension.Holder: a mutable box holding one value. */
package kd.bos.extension;

public class Holder<T> {

    private volatile T value;

    public Holder() {
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
