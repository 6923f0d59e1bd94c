// Stand-in for the Kalkan crypto library (served by no registry): hands on to BouncyCastle.
package kz.gov.pki.kalkan.util.encoders;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
