package id.mob.apiclient.nfc

import java.security.PrivateKey
import java.security.cert.Certificate

/**
 * This class holds the credentials for Extended Access Control.
 *
 * @property privateKey The private key.
 * @property chain The certificate chain.
 */
class EACCredentials(val privateKey: PrivateKey, val chain: Array<Certificate>)
