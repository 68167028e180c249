/*
 * Stand-in for the platform's kd.bos.form.IFormView: the form view a calling form hands in; only the
 * messages shown to the user.
 */
package kd.bos.form;

public interface IFormView {

    void showTipNotification(String message);

    /** callBack: the listener told of the user's answer, or null for none. */
    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
                     Object callBack);
}
