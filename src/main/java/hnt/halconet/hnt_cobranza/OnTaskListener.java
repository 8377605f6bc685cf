/*
 * Callback pair through which a network request reports either its response text or an error code
 * with a message.
 */
package hnt.halconet.hnt_cobranza;

public interface OnTaskListener {
    public void OnTaskCompleted(String response);
    public void OnTaskError(int errorCode, String mensaje);
}
