// Stand-in for the Play Billing Library's product-details listener (obfuscated name kept).
package J;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface e_2 {
    void a(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
