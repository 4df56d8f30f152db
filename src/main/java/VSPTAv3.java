/*
 * Declares the Java side of a browser plugin. Every member is a native method, so the class holds
 * no Java logic or fields, and each call passes straight to code outside Java. The declarations
 * fall into groups: XEnroll and PTA certificate requests and signing, profile management, search
 * criteria and the selected digital ID, dialog text and sizes, roaming servers, NZ notarization,
 * and key import and export. Most values move through set_/get_ pairs that take and return plain
 * Java types. No Java code enforces any order of calls, such as PTA_Initialize before other PTA
 * methods; any such rule is kept natively.
 */
import java.util.Date;

import netscape.plugin.Plugin;

/**
 * Extending netscape.plugin.Plugin ties the class to the browser's plugin API. The class has no
 * access modifier and the file has no package statement, so only other default-package classes can
 * name it. If no native implementation is linked when a method is first called, the JVM throws
 * UnsatisfiedLinkError instead of returning a value.
 */
class VSPTAv3 extends Plugin {
	// XEnroll Properties
	public native int set_XEnroll_ProviderType(int v);
	/**
	 * Setters here and throughout return int, while getters return the property's own type. The
	 * meaning of each int is defined natively and Java never checks it, so any failure it reports
	 * goes unnoticed unless the caller reads it.
	 */
	public native int get_XEnroll_ProviderType();

	public native int set_XEnroll_GenKeyFlags(int v);
	public native int get_XEnroll_GenKeyFlags();

	public native int set_XEnroll_ProviderName(String v);
	public native String get_XEnroll_ProviderName();

	public native int set_XEnroll_HashAlgorithm(String v);
	public native String get_XEnroll_HashAlgorithm();

	public native int set_XEnroll_KeySpec(int v);
	public native int get_XEnroll_KeySpec();

	public native int set_XEnroll_DeleteRequestCert(boolean v);
	public native boolean get_XEnroll_DeleteRequestCert();

	public native int set_XEnroll_WriteCertToCSP(boolean v);
	public native boolean get_XEnroll_WriteCertToCSP();

	// XEnroll Methods
	public native String XEnroll_enumProviders(int dwIndex, int dwFlags);
	/**
	 * Takes the subject DN and usage as strings. PTA_CreateCertReq takes usage as an int, plus
	 * flags and an extension array, so values for one call cannot simply be passed to the other.
	 */
	public native String XEnroll_createPKCS10(String v_DNString, String v_Usage);
	/**
	 * GetLastError, declared next, returns a long, which is wider than the int results of the
	 * other calls, so store it in a long to avoid truncation.
	 */
	public native int XEnroll_acceptPKCS7(String v_Base64Pkcs7);

	// XEnroll Errors
	public native long GetLastError();

	// P12E Properties
	public native int set_P12Export_PasswdQuality(int v);
	/**
	 * These P12Export password settings are distinct methods from the ProfMgmt password quality
	 * and length further down, and Java copies no value between the two groups.
	 */
	public native int get_P12Export_PasswdQuality();

	public native int set_P12Export_PasswdLength(int v);
	public native int get_P12Export_PasswdLength();

	/**
	 * PTA_Initialize and PTA_Close bracket the PTA calls by name only. Java keeps no record of
	 * whether initialization happened, so calls made out of order are caught, if at all, by the
	 * native side.
	 */
	public native int PTA_Initialize(String pszVersion, int dwFlags);
	public native int PTA_Close();

	// Application Preferences Properties
	public native int set_PTA_AppPreference(String v_PrefName, String v_PrefVal);
	/**
	 * Preferences are keyed by a string name, so this one setter and getter pair serves any number
	 * of names. What a never-set name returns is decided natively.
	 */
	public native String get_PTA_AppPreference(String v_PrefName);

	public native int set_PTA_CSPName(String v_CSPName);
	public native String get_PTA_CSPName();

	// Certificate Request Methods
	public native String PTA_CreateCertReq(String v_DN, int v_Usage, int v_Flags, Object v_ExtArray);
	/**
	 * v_ExtArray in PTA_CreateCertReq just above is typed Object, so the compiler accepts any
	 * argument. A wrong type is found, if at all, only at run time in native code.
	 */
	public native int PTA_InstallCert(String v_BinCert);
	public native int PTA_InstallKeyPair(String v_BinCert, String v_KeyID);
	public native String PTA_SignChallenge(String v_ChalBase64, int v_Flags);

	// Transaction Signing Methods
	public native String PTA_SignTransaction(String v_Transaction, int v_Flags);

	// Certificate Renewal Methods
	public native String PTA_SignRenewal(int v_ReqFlag);

	// Misc Methods
	public native int PTA_SelectIDForTrans();
	public native int PTA_SelectIDForChallenge();

	// Certificate Request Properties
	public native short get_PTA_UseDefCertFlag();
	/**
	 * The flag is a short both ways, so an int value needs a cast, as in
	 * set_PTA_UseDefCertFlag((short) 1). Values outside -32768..32767 wrap when cast.
	 */
	public native int set_PTA_UseDefCertFlag(short v);

	// Protocol File details
	public native int set_PTA_ProtocolName(String v_Val);
	public native String get_PTA_ProtocolName();

	public native int set_PTA_AuthDll(String v_Val);
	public native String get_PTA_AuthDll();

	public native int set_PTA_ProfileIssFrndlyName(String v_Val);
	public native String get_PTA_ProfileIssFrndlyName();

	public native int set_PTA_ProfileIssUniqueId(String v_Val);
	public native String get_PTA_ProfileIssUniqueId();

	public native int set_PTA_AffLogoUrl(String v_Val);
	public native String get_PTA_AffLogoUrl();

	/**
	 * set_PTA_EnableCertForCapi has no getter in this class, so Java cannot read the value back.
	 */
	public native int set_PTA_EnableCertForCapi(boolean v_Val);

	// Certificate Preferences Methods
	public native int set_CertPref_CertSerNum(String v_Val);
	public native String get_CertPref_CertSerNum();

	public native int set_CertPref_CertIssDN(String v_Val);
	public native String get_CertPref_CertIssDN();

	public native int set_CertPref_CertFrndlyName(String v_Val);
	public native String get_CertPref_CertFrndlyName();

	public native int set_CertPref_CertLogoUrl(String v_Val);
	public native String get_CertPref_CertLogoUrl();

	public native int set_CertPref_CertDispString(String v_Val);
	public native String get_CertPref_CertDispString();

	public native int set_CertPref_CertTextureUrl(String v_Val);
	public native String get_CertPref_CertTextureUrl();

	public native int set_CertPref_MarkAsRenewed(boolean v_Val);
	public native boolean get_CertPref_MarkAsRenewed();

	/**
	 * Certificate preferences are also keyed by a string name. The getter carries the word Get in
	 * its own name, unlike the other getters.
	 */
	public native int set_CertPref_SetPreference(String v_FName, String v_PrefVal);
	public native String get_CertPref_GetPreference(String v_FName);

	// Profile Management Methods
	public native int set_ProfMgmt_PasswdQuality(int v_Val);
	public native int get_ProfMgmt_PasswdQuality();

	public native int set_ProfMgmt_PasswdLength(int v_Val);
	public native int get_ProfMgmt_PasswdLength();

	public native int set_ProfMgmt_PasswdTimeOut(int v_Val);
	public native int get_ProfMgmt_PasswdTimeOut();

	public native int set_ProfMgmt_PasswdLockOutTries(int v_Val);
	public native int get_ProfMgmt_PasswdLockOutTries();

	public native int set_ProfMgmt_PasswdUnLockPeriod(int v_Val);
	public native int get_ProfMgmt_PasswdUnLockPeriod();

	public native int set_ProfMgmt_ProfileName(String v_Val);
	public native String get_ProfMgmt_ProfileName();

	/**
	 * The password is write-only here: there is no get_ProfMgmt_Password.
	 */
	public native int set_ProfMgmt_Password(String v_Val);

	public native int set_ProfMgmt_SaveLocal(boolean v_Val);
	public native boolean get_ProfMgmt_SaveLocal();

	public native int set_ProfMgmt_RoamProfile(boolean v_Val);
	public native boolean get_ProfMgmt_RoamProfile();

	public native int set_ProfMgmt_OpenProfFlags(int v_Val);
	public native int get_ProfMgmt_OpenProfFlags();

	/**
	 * These four calls take no arguments, so any input they need can come only from earlier setter
	 * calls or native state. Set the ProfMgmt properties they rely on before calling them.
	 */
	public native int ProfMgmt_OpenProfile();
	public native int ProfMgmt_CloseProfile();
	public native int ProfMgmt_SaveProfile();
	public native int ProfMgmt_ChangePassword();

	// Methods to set SearchCriteria
	public native int set_SrchCrit_IssuerDN(String v_IdnVal);
	public native String get_SrchCrit_IssuerDN();

	public native int set_SrchCrit_SubjectDN(String v_IdnVal);
	public native String get_SrchCrit_SubjectDN();

	public native int set_SrchCrit_SerNum(String v_SerNum);
	public native String get_SrchCrit_SerNum();

	public native int set_SrchCrit_Email(String v_Email);
	public native String get_SrchCrit_Email();

	/**
	 * java.util.Date is mutable, so the caller can still change a Date after passing it in.
	 * Whether the native side keeps the object or only its value is decided there.
	 */
	public native int set_SrchCrit_ExpDate(Date v_ExpDate);
	public native Date get_SrchCrit_ExpDate();

	public native int set_SrchCrit_EffDate(Date v_EffDate);
	public native Date get_SrchCrit_EffDate();

	public native int set_SrchCrit_DateEquality(short v_Equality);
	public native short get_SrchCrit_DateEquality();

	public native int set_SrchCrit_Renewed(boolean v_Renewed);
	public native boolean get_SrchCrit_Renewed();

	public native int set_SrchCrit_KeyUsage(short v_KeyUsage);
	public native short get_SrchCrit_KeyUsage();

	/**
	 * Key size is a short, so 2048 must be written (short) 2048. Sizes up to 32767 fit, but larger
	 * ones wrap negative: (short) 40000 becomes 40000 − 65536 = −25536.
	 */
	public native int set_SrchCrit_KeySize(short v_KeySize);
	public native short get_SrchCrit_KeySize();

	public native int set_SrchCrit_ExtOID(String v_Oid);
	public native String get_SrchCrit_ExtOID();

	public native int set_SrchCrit_ExtVal(String v_Value);
	public native String get_SrchCrit_ExtVal();

	// UI Preference Methods
	public native int set_UIPrefs_Language(int v_LangVal);
	public native int get_UIPrefs_Language();

	public native int set_UIPrefs_TitleFont(String v_Val);
	public native String get_UIPrefs_TitleFont();

	public native int set_UIPrefs_TextFont(String v_Val);
	public native String get_UIPrefs_TextFont();

	public native int set_UIPrefs_BtnFont(String v_Val);
	public native String get_UIPrefs_BtnFont();

	public native int set_UIPrefs_UILogoUrl(String v_Val);
	public native String get_UIPrefs_UILogoUrl();

	public native int set_UIPrefs_NewPasswd_Title(String v_Val);
	public native String get_UIPrefs_NewPasswd_Title();

	public native int set_UIPrefs_NewPasswd_Text(String v_Val);
	public native String get_UIPrefs_NewPasswd_Text();

	/**
	 * OK and Cancel button texts in every dialog group are set as int, while titles, texts and
	 * help URLs are strings. Which label each number selects is decided natively.
	 */
	public native int set_UIPrefs_NewPasswd_OKBtnText(int v_Val);
	public native int get_UIPrefs_NewPasswd_OKBtnText();

	public native int set_UIPrefs_NewPasswd_CancelBtnText(int v_Val);
	public native int get_UIPrefs_NewPasswd_CancelBtnText();

	public native int set_UIPrefs_NewPasswd_HelpUrl(String v_Val);
	public native String get_UIPrefs_NewPasswd_HelpUrl();

	public native int set_UIPrefs_LgnDlg_Title(String v_Val);
	public native String get_UIPrefs_LgnDlg_Title();

	public native int set_UIPrefs_OpenProf_Title(String v_Val);
	public native String get_UIPrefs_OpenProf_Title();

	public native int set_UIPrefs_OpenProf_Text(String v_Val);
	public native String get_UIPrefs_OpenProf_Text();

	public native int set_UIPrefs_OpenProf_OKBtnText(int v_Val);
	public native int get_UIPrefs_OpenProf_OKBtnText();

	public native int set_UIPrefs_OpenProf_CancelBtnText(int v_Val);
	public native int get_UIPrefs_OpenProf_CancelBtnText();

	public native int set_UIPrefs_OpenProf_HelpUrl(String v_Val);
	public native String get_UIPrefs_OpenProf_HelpUrl();

	public native int set_UIPrefs_SelID_Title(String v_Val);
	public native String get_UIPrefs_SelID_Title();

	public native int set_UIPrefs_SelID_Text(String v_Val);
	public native String get_UIPrefs_SelID_Text();

	public native int set_UIPrefs_SelID_OKBtnText(int v_Val);
	public native int get_UIPrefs_SelID_OKBtnText();

	public native int set_UIPrefs_SelID_CancelBtnText(int v_Val);
	public native int get_UIPrefs_SelID_CancelBtnText();

	public native int set_UIPrefs_SelID_ShowDefChkBox(boolean v_Val);
	public native boolean get_UIPrefs_SelID_ShowDefChkBox();

	public native int set_UIPrefs_SelID_ChkBoxText(String v_Val);
	public native String get_UIPrefs_SelID_ChkBoxText();

	public native int set_UIPrefs_SelID_HelpUrl(String v_Val);
	public native String get_UIPrefs_SelID_HelpUrl();

	public native int set_UIPrefs_SgnDlg_Title(String v_Val);
	public native String get_UIPrefs_SgnDlg_Title();

	public native int set_UIPrefs_RvwMsg_Text(String v_Val);
	public native String get_UIPrefs_RvwMsg_Text();

	public native int set_UIPrefs_RvwMsg_OKBtnText(int v_Val);
	public native int get_UIPrefs_RvwMsg_OKBtnText();

	public native int set_UIPrefs_RvwMsg_Title(String v_Val);
	public native String get_UIPrefs_RvwMsg_Title();

	public native int set_UIPrefs_RvwMsg_CancelBtnText(int v_Val);
	public native int get_UIPrefs_RvwMsg_CancelBtnText();

	public native int set_UIPrefs_RvwMsg_HelpUrl(String v_Val);
	public native String get_UIPrefs_RvwMsg_HelpUrl();

	public native int set_UIPrefs_IntroDlg_Title(String v_Val);
	public native String get_UIPrefs_IntroDlg_Title();

	public native int set_UIPrefs_IntroDlg_Text(String v_Val);
	public native String get_UIPrefs_IntroDlg_Text();

	public native int set_UIPrefs_IntroDlg_HelpUrl(String v_Val);
	public native String get_UIPrefs_IntroDlg_HelpUrl();

	public native int set_UIPrefs_CreateNewProf_Title(String v_Val);
	public native String get_UIPrefs_CreateNewProf_Title();

	public native int set_UIPrefs_ChangePasswd_Title(String v_Val);
	public native String get_UIPrefs_ChangePasswd_Title();

	public native int set_UIPrefs_ChangePasswd_Text(String v_Val);
	public native String get_UIPrefs_ChangePasswd_Text();

	public native int set_UIPrefs_ChangePasswd_OKBtnText(int v_Val);
	public native int get_UIPrefs_ChangePasswd_OKBtnText();

	public native int set_UIPrefs_ChangePasswd_CancelBtnText(int v_Val);
	public native int get_UIPrefs_ChangePasswd_CancelBtnText();

	public native int set_UIPrefs_ChangePasswd_HelpUrl(String v_Val);
	public native String get_UIPrefs_ChangePasswd_HelpUrl();

	public native int set_UIPrefs_Timeout_HelpUrl(String v_Val);
	public native String get_UIPrefs_Timeout_HelpUrl();

	/**
	 * set_UIPrefs_EnableTopMostWindow has no getter, so the value cannot be read back from Java.
	 */
	public native int set_UIPrefs_EnableTopMostWindow(boolean v_Val);

	public native int set_UIPrefs_SignTransDlgWidth(int v_Val);
	public native int get_UIPrefs_SignTransDlgWidth();

	public native int set_UIPrefs_SignTransDlgHeight(int v_Val);
	public native int get_UIPrefs_SignTransDlgHeight();

	// Selected Digital ID Properties
	public native String get_SelectedDigID_IssuerDN();

	/**
	 * The SelectedDigID group has getters only, so Java code has no way to set these values. It
	 * can only read them.
	 */
	public native String get_SelectedDigID_SubjectDN();

	public native String get_SelectedDigID_SerNum();

	public native Date get_SelectedDigID_ExpDate();

	public native Date get_SelectedDigID_EffDate();

	public native short get_SelectedDigID_KeyUsage();

	public native short get_SelectedDigID_KeySize();

	public native boolean get_SelectedDigID_Renewed();

	public native String get_SelectedDigID_PubKeyMD5();

	public native String get_SelectedDigID_PubKeySHA1();

	public native String get_SelectedDigID_FrndlyName();

	public native String get_SelectedDigID_LogoUrl();

	public native String get_SelectedDigID_TextureUrl();

	// Roaming Server Preferences
	public native int set_RoamPrefs_NumOfSrvrs(short v_Val);
	/**
	 * NumOfSrvrs is a short, and RoamingSrvrs takes and returns Object. Java therefore checks
	 * neither that the list matches the count nor what type the list is. A caller reading the list
	 * back must cast the Object to whatever type the native side returns.
	 */
	public native short get_RoamPrefs_NumOfSrvrs();

	public native int set_RoamPrefs_RoamingSrvrs(Object v_Val);
	public native Object get_RoamPrefs_RoamingSrvrs();

	public native int set_RoamPrefs_StorageSrvr(String v_Val);
	public native String get_RoamPrefs_StorageSrvr();

	public native int set_RoamPrefs_ClientInfo(String v_Val);
	public native String get_RoamPrefs_ClientInfo();

	public native int set_RoamPrefs_ClientInfoSig(String v_Val);
	public native String get_RoamPrefs_ClientInfoSig();

	// Digital Notarization Methods
	public native int NZ_Initialize();
	/**
	 * NZ_Initialize and NZ_Close are a separate pair from PTA_Initialize and PTA_Close. Java ties
	 * neither pair to the other.
	 */
	public native int NZ_Close();

	/**
	 * These NZ settings are write-only from Java. Among the NZ properties, only the application
	 * preference further down has a getter.
	 */
	public native int set_NZ_NotarizationServer(String v_Val);
	public native int set_NZ_HashAlg(String v_Val);

	public native int set_NZ_DisplayDigitalID(int v_Val);

	public native int set_NZ_CrlLocation(String v_Val);
	public native int set_NZ_ValidationPreference(int v_Val);
	public native int set_NZ_NotarizationDescription(String v_Val);

	public native String NZ_NotarizeDocument(String v_OutFile, int v_Flags, int v_HashSource);
	public native String NZ_NotarizeHash(String v_Hash, int v_HashType);
	/**
	 * Verification takes the document path and the notarization hash as strings, along with two
	 * int codes for the record type and hash type. Its result is an int, while the two notarize
	 * calls above return strings.
	 */
	public native int NZ_VerifyNotarizationRecord(String v_DocPath, String v_NzHash, int v_NzRecordType, int v_HashType);

	public native int NZ_AddCertificate(String v_Val);

	public native int set_NZ_UIPrefs_LogoUrl(String v_Val);
	public native int set_NZ_UIPrefs_SelFileTitle(String v_Val);
	public native int set_NZ_UIPrefs_SelFileDescription(String v_Val);
	public native int set_NZ_UIPrefs_SelFileHelpUrl(String v_Val);
	public native int set_NZ_UIPrefs_ProgressTitle(String v_Val);
	public native int set_NZ_UIPrefs_ProgressDescription(String v_Val);
	public native int set_NZ_UIPrefs_ProgressHelpUrl(String v_Val);
	public native int set_NZ_UIPrefs_ReceiptTitle(String v_Val);
	public native int set_NZ_UIPrefs_ReceiptDescription(String v_Val);
	public native int set_NZ_UIPrefs_ReceiptHelpUrl(String v_Val);
	public native int set_NZ_UIPrefs_WizardTitle(String v_Val);

	/**
	 * The getter takes v_Prot but not v_ProtType, so reading a preference back uses only the name
	 * and v_Prot. Whatever v_ProtType was set to plays no part in the lookup from Java.
	 */
	public native int set_NZ_ApplicationPreference(String v_Name, String v_Val, int v_ProtType, String v_Prot);
	public native String get_NZ_ApplicationPreference(String v_Name, String v_Prot);

	// Import Methods
	public native int VSImport_Import(String v_Val, String v_Pswd, StringBuffer v_Cert);

	// Import Properties
	public native int VSImport_set_KeyExportable(int v_Val);
	/**
	 * VSImport_Import above takes a StringBuffer for the certificate. A StringBuffer, unlike a
	 * String, can be changed by the callee, so pass an instance you can read after the call. Note
	 * that this group puts set/get after the VSImport_ prefix, unlike the other groups.
	 */
	public native int VSImport_get_KeyExportable();

	public native int VSImport_set_ProviderName(String v_Val);
	/**
	 * P12Import_ImportP12 below likewise takes two StringBuffers, for the cert and key IDs,
	 * besides its int flags and file path. P12Export_ExportP12 takes two ints ahead of the file
	 * path.
	 */
	public native String VSImport_get_ProviderName();

	// P12I Methods
	public native int P12Import_ImportP12(int v_Flags, String v_FilePath, StringBuffer v_CertID, StringBuffer v_KeyID);

	// P12E Methods
	public native int P12Export_ExportP12(int v_X, int v_Y, String v_FilePath);

	// AddRootCerts Methods
	public native int AddRootCerts_Initialize();

	/**
	 * AddRootCerts_Initialize has no matching close method in this class. Both create calls take
	 * no arguments and return only an int.
	 */
	public native int AddRootCerts_CreateStandardTrustProfile();

	public native int AddRootCerts_CreateVerisignTrustProfile();

}
