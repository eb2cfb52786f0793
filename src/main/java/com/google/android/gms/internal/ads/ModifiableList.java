/*
 * Package-private marker interface that declares no members.
 */
package com.google.android.gms.internal.ads;

interface ModifiableList {
}
