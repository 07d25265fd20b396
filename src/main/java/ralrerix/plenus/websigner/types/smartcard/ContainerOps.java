/*
 * Copies the bundled certificate store to a fixed place under the user's home folder.
 */
package ralrerix.plenus.websigner.types.smartcard;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

// Sertifika deposu işlemleri
public class ContainerOps {
    // Uygulamayla gelen sertifika deposu, kütüphanenin okuduğu kullanıcı klasörüne kopyalanır.
    public void copyCertStore() throws IOException {
        Path target = Path.of(System.getProperty("user.home"), ".sertifikadeposu", "SertifikaDeposu.svt");
        // Creates the folder first, because Files.copy does not create parent folders.
        Files.createDirectories(target.getParent());
        try (InputStream certStore = ContainerOps.class.getResourceAsStream("/sertifikadeposu/SertifikaDeposu.svt")) {
            // Checked before copying so that a missing resource gives a clear IOException.
            if (certStore == null) {
                throw new IOException("Sertifika deposu bulunamadı.");
            }
            // REPLACE_EXISTING makes repeated runs overwrite the earlier copy instead of failing.
            Files.copy(certStore, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
