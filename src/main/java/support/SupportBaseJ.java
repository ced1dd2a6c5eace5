/*
 * Package-private abstract subclass of SupportBaseJParent with only a public no-argument
 * constructor.
 */
package support;

abstract class SupportBaseJ extends SupportBaseJParent {
    public SupportBaseJ() {

    }
}
