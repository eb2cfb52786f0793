// Stand-in for the Play Billing Library's query-purchases listener (obfuscated name kept).
package J;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface f_2 {
    void a(BillingResult billingResult, List<Purchase> purchases);
}
