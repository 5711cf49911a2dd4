/*
 * Checks that PinnedTrustManager, built from the BKS store bundled as a raw resource, accepts the
 * chain from the test TLS server's PKCS12 file. It must reject a freshly generated self-signed
 * certificate.
 */
package trust;

import static org.junit.Assert.assertThrows;

import com.ixvoza.core.digiopcocz.react.R;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import okhttp3.tls.HeldCertificate;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PinnedTrustManagerTest {

    @Test
    public void acceptsOnlyChainsAnchoredInTheBundledStore() throws Exception {
        // Loading a BKS store needs the Bouncy Castle provider, which is added only if no provider
        // named BC is registered yet.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyStore bundled = KeyStore.getInstance("BKS");
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.global_certificate)) {
            bundled.load(in, new char[0]);
        }
        PinnedTrustManager trustManager = new PinnedTrustManager(bundled);

        KeyStore standIn = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(StandInServer.stubsDir() + "/tls/standin.p12")) {
            standIn.load(in, "changeit".toCharArray());
        }
        // The chain of the file's first alias is copied into an X509Certificate[], the type
        // checkServerTrusted takes.
        Certificate[] chain = standIn.getCertificateChain(standIn.aliases().nextElement());
        trustManager.checkServerTrusted(Arrays.copyOf(chain, chain.length, X509Certificate[].class), "RSA");

        // A certificate from a new key, issued by no authority in the bundled store, must raise
        // CertificateException.
        X509Certificate other = new HeldCertificate.Builder().commonName("localhost").build().certificate();
        assertThrows(CertificateException.class,
                () -> trustManager.checkServerTrusted(new X509Certificate[] {other}, "RSA"));
    }
}
