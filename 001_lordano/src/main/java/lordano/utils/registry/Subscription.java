package lordano.utils.registry;

import java.util.Date;

/**
 * Licence subscription, written to the hardware key as its date.
 */
public class Subscription {
    private Date date;

    public Subscription(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
}
