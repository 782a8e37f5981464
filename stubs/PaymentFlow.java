/**
 * Stand-in for the SMS billing module (outside code that is not available here).
 * It shows the fee tip, asks the player to confirm, and answers unpaid: the
 * billing never succeeds unless a test's own call sets {@link #paid}.
 * purchase() returns 1 charged, -1 failed, 2 not confirmed.
 */
public final class PaymentFlow {
    public static boolean paid;

    private PaymentTask task;

    public PaymentFlow(PaymentTask task) {
        this.task = task;
    }

    public final byte purchase() {
        if (!task.confirm(new SmsPlanner().getTip())) {
            return 2;
        }
        if (paid) {
            return 1;
        }
        task.execute("计费失败，请稍后重试。");
        return -1;
    }
}
