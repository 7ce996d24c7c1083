/*
 * Abstract content provider base holding a per-thread Boolean field.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
	
}
