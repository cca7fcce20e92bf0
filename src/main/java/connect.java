/**
 * Sends the lock code to the unlock server: a POST to the app property Lock-URL followed by the
 * code. The reply reaches lock_gprs.proccessMsg through Game.handleResponse.
 */
public class connect {

    /**
     * Method 1 makes Game.handleResponse pass the reply to proccessMsg; an exception while setting
     * up or starting the fetch sends "exception" there instead.
     */
    public connect(lock_gprs midlet, String lockCode) {
        try {
            new HttpFetcher(midlet.getAppProperty("Lock-URL") + lockCode, 1, midlet.game).start2();
        } catch (Exception e) {
            midlet.proccessMsg("exception");
        }
    }
}
