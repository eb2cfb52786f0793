// Stand-in for the Play Billing Library's connection listener (obfuscated name kept): a() setup finished, b() disconnected.
package J;

import com.android.billingclient.api.BillingResult;

public interface d_2 {
    void a(BillingResult billingResult);

    void b();
}
