// Stand-in for the signing library's TObject (runtime base class, org.freepascal.rtl).
package org.freepascal.rtl;

/** Root of the signing library's object hierarchy. */
public class TObject {
}
