// Stand-in for the Play Billing Library's acknowledge-purchase listener (obfuscated name kept).
package J;

import com.android.billingclient.api.BillingResult;

public interface b_2 {
    void a(BillingResult billingResult);
}
