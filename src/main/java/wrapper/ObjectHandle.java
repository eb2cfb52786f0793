/*
 * Marker interface extending IInterface, so implementors supply only asBinder.
 */
package wrapper;

import android.os.IInterface;

public interface ObjectHandle extends IInterface {
}
