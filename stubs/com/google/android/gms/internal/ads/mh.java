// Stand-in for an R8-renamed ads class (no served library holds it); the code takes it only as a type.
package com.google.android.gms.internal.ads;

public class mh {
}
