/*
 * Drives a purchase: run hands this object to a PaymentFlow and reacts to the byte code its
 * purchase returns. Both execute and confirm start a BlockingDialog thread, block on this object's
 * monitor until done becomes true, reset done and then show the pending message. showDialog fills
 * the static PayScreen fields and switches the game to state 12; run clears the shared icon when
 * it finishes.
 */
import javax.microedition.lcdui.Image;

/**
 * Contains the routines to accomplish purchase flow.
 */
public final class PaymentTask implements Runnable {
	
    private String pendingMessage = "请稍候...";
        
    private String resultText;
    public boolean done;
    public boolean confirmed;
       
    /**
     * Shows the payment notice screen.
     */
   private static void showDialog(String text) {
        // With no listener and both buttons hidden, the screen is a plain notice.
        PayScreen.listener  = null;
        PayScreen.backgroundImage = icon;
        PayScreen.message = text;
        PayScreen.contentText  = "提示";
        PayScreen.okShown = false;
        PayScreen.cancelShown = false;
        GameState.changeState(12);
    }

    /**
    *将请求传递给计费模块运行。
    */
    public final void run() {
        PaymentFlow paymentFlow = new PaymentFlow(this);  
        byte code=paymentFlow.purchase();
        // Codes 0 and 1 both start the game, -1 only marks it ready, and any other code marks it
        // ready only when the user did not confirm.
        if (0 == code) {
            System.out.println("不需计费 。进入使用产品。");
            GameFlow.startGame();
        } else if (1 == code) {
            System.out.println("计费成功完成。进入使用产品。");
            GameFlow.startGame();
        } else if (-1 == code) {
            System.out.println("计费执行失败。退出重试或提示联系客服。");
            GameFlow.markReady();
        } else if (!confirmed) {
            GameFlow.markReady();
        }
        synchronized (this) {
            icon=null;
        }
    }
 
    /**
     * 显示信息后运行计费程序。
     * @param message 显示在计费界面提示的信息。
     */
    public final void execute(String message) {
        new Thread(new BlockingDialog(this, message, false)).start();
        synchronized (this) {
            // The loop guards against spurious wakeups; whichever thread sets done must also call
            // notify on this object, or the caller stays blocked.
            while (!done) {
                try {
                    wait();
                } catch (InterruptedException consumed) {
                }
            }
        }
        // Resetting done makes the next execute or confirm wait again.
        done = false;
        showDialog(pendingMessage);
    }
    
   public static Image icon=null;

    /**
     *显示确认对话框是否准备购买。
     */
    public final boolean confirm(String prompt) {
        System.out.println("confirm执行");
        new Thread(new BlockingDialog(this, prompt, true)).start();        
        synchronized (this) {
            while (!done) {
                try {
                    wait();                    
                } catch (InterruptedException consumed) {
                    // An interrupt ends the wait with false and leaves done unchanged.
                    return false;
                }
            }
        }
        done = false;
        showDialog(pendingMessage);
        return confirmed;
    }
    /**
     * Gets user IMEI number.
     * @return user IMEI number or null if gets failed.
     */
    public final String getImei() {
        return System.getProperty("com.nokia.mid.imei");
    }

    /**
     * Gets platform name of the device.
     * @return platform name of the device
     */
    public final String getPlatform() {
         return  System.getProperty("microedition.platform");
    }

   

    /**
     * Gets the payment result.
     * @return the payment result
     */
    public final String getResultText() {
        return resultText;
    }
}
