/* Stand-in for the platform's kd.bos.form.ConfirmTypes: the kinds of confirm box. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
