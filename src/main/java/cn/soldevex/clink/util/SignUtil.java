/*
 * Checks whether an APK file on disk matches the running app, either by package name or by signing
 * certificates. Certificate checks reduce each certificate to a 32-character lowercase MD5 hex
 * string. The installed app's first signature is read through PackageManager, while the file's
 * certificates come from verifying its AndroidManifest.xml JAR entry. Every failure is swallowed
 * and turned into a fixed fallback value rather than an exception.
 */
package cn.soldevex.clink.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SignUtil {

	/**
	 * Returns false when the file cannot be parsed as a package archive; otherwise it returns true
	 * only if the file's package name equals this app's.
	 */
	public static boolean checkPagakgeName(Context context, String destFilePath) {
		PackageInfo dstInfo = context.getPackageManager()
				.getPackageArchiveInfo(destFilePath,
						PackageManager.GET_ACTIVITIES);
		if (dstInfo != null) {
			LogUtil.log("inPagakgeName", context.getPackageName());
			LogUtil.log("outPagakgeName", dstInfo.packageName);
			return TextUtils.equals(context.getPackageName(), dstInfo.packageName);
		}
		return false;
	}

	public static boolean checkSignature(Context context, String destFilePath) {
		// Failures never match each other, because the installed side falls back to the text
		// inSignature and the file side to an empty string. A file signed by several certificates
		// yields several hashes joined together, so it differs from the single installed hash.
		return TextUtils.equals(getInSignature(context),
				getOutSignature(destFilePath));
	}

	public static String getInSignature(Context context) {
		String signature = "inSignature";
		try {
			Signature[] signs = context.getPackageManager().getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
			signature = encryptionMD5(signs[0].toByteArray());
		} catch (Exception e) {
		}
		LogUtil.log("inSignature", signature);
		return signature;
	}

	public static String getOutSignature(String destFilePath) {
		StringBuffer sb = new StringBuffer();
		try (JarFile jarFile = new JarFile(new File(destFilePath))) {
			JarEntry jarEntry = jarFile.getJarEntry("AndroidManifest.xml");
			byte[] readBuffer = new byte[8 * 1024];
			java.security.cert.Certificate[] certs = loadCertificates(jarFile, jarEntry,
					readBuffer);
			if (certs != null) {
				for (java.security.cert.Certificate c : certs) {
					sb.append(encryptionMD5(c.getEncoded()));
				}
			}
		} catch (Exception e) {
		}
		LogUtil.log("outSignature", sb.toString());
		return sb.toString();
	}

	private static java.security.cert.Certificate[] loadCertificates(JarFile jarFile, JarEntry je,
			byte[] readBuffer) {
		try {
			// We must read the stream for the JarEntry to retrieve
			// its certificates.
			try (InputStream is = jarFile.getInputStream(je)) {
				while (is.read(readBuffer, 0, readBuffer.length) != -1) {
					// not using
				}
			}
			return je != null ? je.getCertificates() : null;
		} catch (Exception e) {
		}
		return null;
	}

	private static String encryptionMD5(byte[] byteStr) {
		MessageDigest messageDigest = null;
		StringBuffer md5StrBuff = new StringBuffer();
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(byteStr);
			byte[] byteArray = messageDigest.digest();
			for (int i = 0; i < byteArray.length; i++) {
				// Bytes below 0x10 get a leading zero so that each byte gives two hex digits; 0x0A
				// gives '0a', and -1 masked with 0xFF gives 'ff'.
				if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
					md5StrBuff.append("0").append(
							Integer.toHexString(0xFF & byteArray[i]));
				else
					md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
		} catch (Exception e) {
		}
		return md5StrBuff.toString();
	}
}
