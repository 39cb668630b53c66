package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import app.communication.logging.AppLogger;

/**
 * Computes the app's identity for verification SMS: for each signing certificate, the first 11
 * Base64 characters of SHA-256("packageName certificate"); the list is never empty. The verification server puts this
 * text in the SMS so the SMS retriever hands the message to this app.
 */
public class VerificationAppIdGenerator
{
	/**
	 * Nine bytes encode to exactly 12 Base64 characters with no padding (9 / 3 × 4 = 12); only the
	 * first 11 are kept.
	 */
	private static final int HASH_BYTES = 9;
	private static final int HASH_CHARS = 11;

	private final Context context;

	public VerificationAppIdGenerator(Context context)
	{
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	public ArrayList<String> generate()
	{
		ArrayList<String> appIds = new ArrayList<String>();
		String packageName = context.getPackageName();
		try
		{
			// GET_SIGNATURES is deprecated, which is why the method suppresses the warning. Each
			// certificate gives one id, in the order the package manager lists them.
			Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
			if (signatures != null)
			{
				for (Signature signature : signatures)
					appIds.add(hash(packageName, signature.toCharsString()));
			}
			// A package without signing certificates (an unsigned build) is identified by its name.
			if (appIds.isEmpty())
				appIds.add(hash(packageName, ""));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			AppLogger.error("VERIFICATION", "Package not found: " + packageName, e);
		}
		return appIds;
	}

	private static String hash(String packageName, String signature)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Name and certificate are joined by a single space before hashing, so both parts and
			// the separator shape the id.
			digest.update((packageName + " " + signature).getBytes(StandardCharsets.UTF_8));
			byte[] hash = Arrays.copyOfRange(digest.digest(), 0, HASH_BYTES);
			return Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP).substring(0, HASH_CHARS);
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide SHA-256, so this is not expected in practice.
			throw new IllegalStateException(e);
		}
	}
}
