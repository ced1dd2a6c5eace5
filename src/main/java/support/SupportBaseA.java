/*
 * Abstract subclass of SupportBaseAParent that adds only a public no-argument constructor.
 */
package support;

public abstract class SupportBaseA extends SupportBaseAParent{
    public SupportBaseA() {
    }
}
