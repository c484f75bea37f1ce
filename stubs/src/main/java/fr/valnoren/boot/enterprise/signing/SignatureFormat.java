// Stand-in for the in-house framework's signature format enumeration (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.signing;

/** Formats of electronic signature: CAdES (detached .p7s) and PAdES (inside a PDF). */
public enum SignatureFormat {
    CADES,
    PADES
}
