/*
 * Signs APKs with the v1, v2 and v3 schemes using one RSA key and a self-signed certificate kept
 * in a PKCS#12 keystore file. assinar gets the key pair from chave. chave loads the keystore, or
 * generates and saves a new key when the file is missing or unreadable, so later calls reuse the
 * same signer. A regenerated key is a different signer, and Android refuses updates across
 * signers. chaveValida checks another file with the same alias and password and changes nothing.
 */
package com.sysalin.gerador

import com.android.apksig.ApkSigner
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** Assina APKs com certificado próprio do Gerador (gerado quando o keystore não existe ou é inválido). */
class ApkSigning(private val keystore: File) {

    /**
     * Used only when a new certificate is generated, so loading an existing keystore never builds
     * the provider.
     */
    private val bc: BouncyCastleProvider by lazy { BouncyCastleProvider() }

    fun assinar(entrada: File, saida: File) {
        val (chave, cert) = chave()
        val signer = ApkSigner.SignerConfig.Builder("CERT", chave, listOf(cert)).build()
        ApkSigner.Builder(listOf(signer))
            .setInputApk(entrada)
            .setOutputApk(saida)
            .setMinSdkVersion(24)
            .setV1SigningEnabled(true)
            .setV2SigningEnabled(true)
            .setV3SigningEnabled(true)
            .setCreatedBy("Sysalin Gerador")
            .build()
            .sign()
    }

    private fun chave(): Pair<PrivateKey, X509Certificate> {
        val ks = KeyStore.getInstance("PKCS12")
        if (keystore.isFile) {
            runCatching {
                FileInputStream(keystore).use { ks.load(it, SENHA) }
                // This return leaves chave directly. A load error, a wrong password or a missing
                // alias (the null cast throws) reaches onFailure instead, which deletes the file
                // so the code below builds a new key.
                return ks.getKey(ALIAS, SENHA) as PrivateKey to
                    (ks.getCertificate(ALIAS) as X509Certificate)
            }.onFailure { keystore.delete() } // keystore corrompido -> recria
        }
        val kpg = KeyPairGenerator.getInstance("RSA")
        kpg.initialize(2048)
        val par = kpg.generateKeyPair()
        val agora = System.currentTimeMillis()
        val dn = X500Name("CN=Sysalin Gerador, O=Sysalin, C=BR")
        val builder = JcaX509v3CertificateBuilder(
            dn, BigInteger.valueOf(agora),
            Date(agora - 86_400_000L), Date(agora + 30L * 365 * 86_400_000L),
            dn, par.public,
        )
        val signer = JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(par.private)
        val cert = JcaX509CertificateConverter().setProvider(bc).getCertificate(builder.build(signer))
        // Initialises an empty keystore; setKeyEntry throws on a keystore that was never loaded.
        ks.load(null, null)
        ks.setKeyEntry(ALIAS, par.private, SENHA, arrayOf(cert))
        // Creates missing parent folders so the first save can succeed.
        keystore.parentFile?.mkdirs()
        FileOutputStream(keystore).use { ks.store(it, SENHA) }
        return par.private to cert
    }

    /** Abre o arquivo como PKCS#12 e confere chave/senha. */
    fun chaveValida(arquivo: File): Boolean {
        // Any exception, such as a missing file, bad format or wrong password, yields false. The
        // result is true only if the alias holds a private key.
        return runCatching {
            val ks = KeyStore.getInstance("PKCS12")
            FileInputStream(arquivo).use { ks.load(it, SENHA) }
            ks.getKey(ALIAS, SENHA) is PrivateKey
        }.getOrElse { false }
    }

    companion object {
        private const val ALIAS = "gerador"
        /**
         * The same password protects both the file and the key entry.
         */
        private val SENHA = "sysalin-gerador".toCharArray()
    }
}
