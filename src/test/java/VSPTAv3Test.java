/*
 * Drives the native VSPTAv3 plug-in through enrolment, profile storage, identity selection,
 * signing, PKCS#12 import and export, and notarization, and checks what it produces with the
 * openssl command line against a throwaway CA. One static plug-in instance and one temporary
 * directory are shared by all tests, so each session opens a new numbered profile file. Helpers
 * hand the plug-in's DER output to openssl through the file der, and issued certificates come back
 * through c.pem. Because of this, helper calls overwrite one another's files and must run one
 * after another.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs through VSPTAv3 and the stand-in library, with a test CA made by openssl. */
class VSPTAv3Test {
	static final VSPTAv3 p = new VSPTAv3();
	@TempDir
	static Path dir;
	/**
	 * Counts sessions so that each one, including the extra session() calls made inside tests,
	 * opens a profile file that has not been used before.
	 */
	static int profiles;

	@BeforeAll
	static void ca() throws Exception {
		System.loadLibrary("vsptav3");
		// Makes a self-signed 2048-bit RSA CA with an unencrypted key; ca.pem and ca.key stay in
		// dir for every test that issues certificates.
		openssl("req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -subj /CN=TestCA");
	}

	/** A session on a new profile, with no search criteria and an empty trust store. */
	@BeforeEach
	void session() {
		// The profile name and password are set before ProfMgmt_OpenProfile uses them, and the
		// search criteria are reset so that a DN or key size left by an earlier test or session
		// does not narrow selection.
		p.PTA_Initialize("3", 0);
		p.NZ_Initialize();
		p.AddRootCerts_Initialize();
		// With a length of 9, a new profile with this 8-character password fails with 6 (see
		// enrolmentFailures), so 0 is used here.
		p.set_ProfMgmt_PasswdLength(0);
		p.set_ProfMgmt_Password("secret12");
		p.set_ProfMgmt_ProfileName(file("profile" + profiles++));
		p.ProfMgmt_OpenProfile();
		p.set_SrchCrit_SubjectDN(null);
		p.set_SrchCrit_KeySize((short) 0);
	}

	static String file(String name) {
		return dir.resolve(name).toString();
	}

	static String openssl(String command) throws Exception {
		// Splits on single spaces, so no argument may contain a space; stderr is merged in so that
		// the assertion message shows openssl's complaints on a nonzero exit.
		Process r = new ProcessBuilder(("openssl " + command).split(" ")).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(r.getInputStream().readAllBytes());
		assertEquals(0, r.waitFor(), out);
		return out;
	}

	static String pem(String name) throws Exception {
		// Strips the armour lines and all whitespace, leaving the single-line base64 body in the
		// form the plug-in's calls take and return.
		return Files.readString(dir.resolve(name)).replaceAll("-----[^-]+-----|\\s", "");
	}

	static String der(String base64, String command) throws Exception {
		// Always writes the same file der, so each call overwrites the previous input.
		Files.write(dir.resolve("der"), Base64.getDecoder().decode(base64));
		return openssl(command);
	}

	/** The request's text; the test CA's certificate for it goes to c.pem. */
	static String issue(String request) throws Exception {
		String text = der(request, "req -inform DER -in der -text");
		// Reads the der written by the call above; -copy_extensions copy carries the request's
		// extensions, such as subjectAltName, into the certificate.
		openssl("x509 -req -inform DER -in der -CA ca.pem -CAkey ca.key -CAcreateserial -copy_extensions copy -out c.pem");
		return text;
	}

	/** Enrols dn through PTA_CreateCertReq, with key usage bits and an extension, and selects its ID. */
	static void enrol(String dn) throws Exception {
		// 0xA0 sets the key usage bits 0x80 and 0x20, which the request text must show as Digital
		// Signature and Key Encipherment.
		String text = issue(p.PTA_CreateCertReq(dn, 0xA0, 0, new String[] { "subjectAltName=email:a@acme.test" }));
		assertTrue(text.contains("Digital Signature, Key Encipherment") && text.contains("email:a@acme.test"), text);
		p.set_SrchCrit_SubjectDN(dn);
		// Selection uses the DN just set as the criterion; summing the codes checks both calls in
		// one assertion, as later tests also do.
		assertEquals(0, p.PTA_InstallCert(pem("c.pem")) + p.PTA_SelectIDForTrans());
	}

	static String xenroll(String dn) throws Exception {
		// With 1024 << 16, the request shows a 1024-bit key (checked in enrolsThroughXEnroll); the
		// flags go back to 0 afterwards because the instance is shared.
		p.set_XEnroll_GenKeyFlags(1024 << 16);
		String text = issue(p.XEnroll_createPKCS10(dn, "1.3.6.1.5.5.7.3.2"));
		p.set_XEnroll_GenKeyFlags(0);
		// XEnroll_acceptPKCS7 is given a certificate-only PKCS#7 bundle, so openssl wraps c.pem
		// without a CRL.
		openssl("crl2pkcs7 -nocrl -certfile c.pem -out c.p7b");
		assertEquals(0, p.XEnroll_acceptPKCS7(pem("c.p7b")));
		return text;
	}

	/** The content of signedData that openssl verifies, also left in the file content. */
	static String verified(String signed) throws Exception {
		// The signature must chain to the test CA; -binary keeps the content bytes unchanged, so
		// the UTF-8 € in signs compares exactly.
		der(signed, "cms -verify -inform DER -in der -CAfile ca.pem -binary -out content");
		return new String(Files.readAllBytes(dir.resolve("content")), "UTF-8");
	}

	static String notarized(String text) throws Exception {
		Files.writeString(dir.resolve("doc"), text);
		// dgst -r prints the hex digest first, so its first 64 characters are the SHA-256 hash in
		// hex.
		return p.NZ_NotarizeHash(openssl("dgst -sha256 -r doc").substring(0, 64), 0);
	}

	static int verify(String record) {
		// Always checks against the file doc, so whatever text notarized wrote last decides
		// whether the record matches.
		return p.NZ_VerifyNotarizationRecord(file("doc"), record, 0, 0);
	}

	@Test
	void enrolsThroughXEnroll() throws Exception {
		String text = xenroll("CN=Bob,O=Acme");
		assertTrue(text.contains("(1024 bit)") && text.contains("TLS Web Client Authentication"), text);
	}

	@Test
	void keepsIDsInProfile() throws Exception {
		enrol("CN=Carol");
		assertEquals(0, p.ProfMgmt_SaveProfile() + p.ProfMgmt_CloseProfile());
		p.set_ProfMgmt_Password("wrong");
		// A wrong password gives 7, the same code VSImport_Import returns for a wrong PKCS#12
		// password.
		assertEquals(7, p.ProfMgmt_OpenProfile());
		p.set_ProfMgmt_Password("secret12");
		assertEquals(0, p.ProfMgmt_OpenProfile() + p.PTA_SelectIDForTrans());
		p.set_ProfMgmt_Password("changed1");
		// After the change, the new password reopens the profile and the enrolled ID can still be
		// selected.
		assertEquals(0, p.ProfMgmt_ChangePassword() + p.ProfMgmt_CloseProfile() + p.ProfMgmt_OpenProfile() + p.PTA_SelectIDForTrans());
	}

	@Test
	void enrolmentFailures() throws Exception {
		// With PTA closed, calls return null and last error 1, the same code NZ_NotarizeHash gives
		// after NZ_Close.
		p.PTA_Close();
		assertNull(p.PTA_CreateCertReq("CN=Alice", 0, 0, null));
		assertEquals(1, p.GetLastError());
		p.PTA_Initialize("3", 0);
		assertNull(p.XEnroll_createPKCS10("CN", ""));
		assertEquals(2, p.GetLastError());
		// The CA's certificate, whose key was made by openssl and not by the profile, cannot be
		// installed and gives 4.
		assertEquals(4, p.PTA_InstallCert(pem("ca.pem")));
		p.set_ProfMgmt_PasswdLength(9);
		p.set_ProfMgmt_ProfileName(file("new"));
		// A length of 9 against the 8-character secret12 makes the new profile fail with 6, as
		// P12Export does.
		assertEquals(6, p.ProfMgmt_OpenProfile());
	}

	@Test
	void selectsAndReadsID() throws Exception {
		xenroll("CN=Bob");
		enrol("CN=Alice");
		// Alice's ID, made by PTA_CreateCertReq, has a 2048-bit key; substring(7) cuts openssl's
		// "serial=" prefix.
		assertEquals(2048, p.get_SelectedDigID_KeySize());
		assertEquals(openssl("x509 -in c.pem -noout -serial").substring(7).trim(), p.get_SelectedDigID_SerNum());
		p.set_SrchCrit_SubjectDN(null);
		p.set_SrchCrit_KeySize((short) 1024);
		// With no DN and key size 1024, only Bob's XEnroll key matches.
		assertEquals(0, p.PTA_SelectIDForChallenge());
		assertEquals("CN=Bob", p.get_SelectedDigID_SubjectDN());
		p.set_SrchCrit_SubjectDN("CN=Alice");
		// The 1024 criterion is still set and Alice's key is 2048 bits, so selection returns 3.
		assertEquals(3, p.PTA_SelectIDForTrans());
	}

	@Test
	void signs() throws Exception {
		enrol("CN=Alice");
		assertEquals("pay 10 € to Bob", verified(p.PTA_SignTransaction("pay 10 € to Bob", 0)));
		// The challenge is base64 and its decoded bytes are what gets signed.
		assertEquals("hello", verified(p.PTA_SignChallenge("aGVsbG8=", 0)));
		verified(p.PTA_SignRenewal(0));
		// The renewal signature wraps a certificate request for the selected ID, which openssl
		// reads from the content file left by verified.
		assertTrue(openssl("req -inform DER -in content -noout -subject").contains("CN = Alice"));
		assertNull(p.PTA_SignChallenge("not base64!", 0));
		assertEquals(2, p.GetLastError());
		// A fresh session opens a new, empty profile, so no ID is selected and signing fails with
		// 8.
		session();
		assertNull(p.PTA_SignTransaction("pay", 0));
		assertEquals(8, p.GetLastError());
	}

	@Test
	void importsPKCS12() throws Exception {
		openssl("pkcs12 -export -inkey ca.key -in ca.pem -passout pass:p12pass -out d.p12");
		String p12 = Base64.getEncoder().encodeToString(Files.readAllBytes(dir.resolve("d.p12")));
		var cert = new StringBuffer();
		// The StringBuffer receives the imported certificate as a base64 body, compared below with
		// pem().
		assertEquals(7, p.VSImport_Import(p12, "wrong", cert));
		assertEquals(0, p.VSImport_Import(p12, "p12pass", cert));
		assertEquals(pem("ca.pem"), cert.toString());
	}

	@Test
	void exportsAndImportsBack() throws Exception {
		// Before enrolment the profile holds no ID, so export fails with 8.
		assertEquals(8, p.P12Export_ExportP12(0, 0, file("id.p12")));
		enrol("CN=Erin");
		p.set_P12Export_PasswdLength(9);
		assertEquals(6, p.P12Export_ExportP12(0, 0, file("id.p12")));
		p.set_P12Export_PasswdLength(8);
		assertEquals(0, p.P12Export_ExportP12(0, 0, file("id.p12")));
		var store = KeyStore.getInstance("PKCS12");
		// The export is protected with the profile password.
		store.load(Files.newInputStream(dir.resolve("id.p12")), "secret12".toCharArray());
		assertEquals(1, store.size());
		// The serial and public-key SHA-1 are read before session() replaces the selection; import
		// must return them in the same order as certID and keyID.
		String ids = p.get_SelectedDigID_SerNum() + p.get_SelectedDigID_PubKeySHA1();
		session();
		var certID = new StringBuffer();
		var keyID = new StringBuffer();
		assertEquals(0, p.P12Import_ImportP12(0, file("id.p12"), certID, keyID));
		assertEquals(ids, certID + "" + keyID);
	}

	@Test
	void notarizesAndVerifies() throws Exception {
		enrol("CN=Nora");
		String record = notarized("the document");
		// The empty trust store from session() cannot verify the record, which gives 11.
		assertEquals(11, verify(record));
		assertEquals(0, p.NZ_AddCertificate(pem("ca.pem")) + verify(record));
		// A changed doc makes the same record fail; the next call restores the text.
		notarized("the document, changed");
		assertEquals(11, verify(record));
		notarized("the document");
		// After the roots are rebuilt with the standard profile, the test CA added earlier is no
		// longer trusted, so verification fails again.
		assertEquals(0, p.AddRootCerts_Initialize() + p.AddRootCerts_CreateStandardTrustProfile());
		assertEquals(11, verify(record));
		p.NZ_Close();
		assertNull(p.NZ_NotarizeHash("00", 0));
		assertEquals(1, p.GetLastError());
	}

	@Test
	void browserNotarizesChosenDocument() throws Exception {
		enrol("CN=Nora");
		p.ProfMgmt_SaveProfile();
		// The page reopens the saved profile in a second process, signs with the selected ID and
		// writes the notarization record to the file record.
		Files.writeString(dir.resolve("page"), "PTA_Initialize 3 0\nset_ProfMgmt_ProfileName " + p.get_ProfMgmt_ProfileName()
				+ "\nset_ProfMgmt_Password secret12\nProfMgmt_OpenProfile\nPTA_SelectIDForTrans\nNZ_Initialize\nNZ_NotarizeDocument record 0 0");
		Files.writeString(dir.resolve("doc"), "the document");
		// Browser's standard input supplies the name doc, which is resolved against dir as its
		// working directory.
		Files.writeString(dir.resolve("input"), "doc\n");
		var browser = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), "Browser", "page").directory(dir.toFile()).redirectInput(dir.resolve("input").toFile()).start();
		// The record from the other process verifies here once the test CA is trusted.
		assertEquals(0, browser.waitFor() + p.NZ_AddCertificate(pem("ca.pem")) + verify(Files.readString(dir.resolve("record"))));
	}
}
