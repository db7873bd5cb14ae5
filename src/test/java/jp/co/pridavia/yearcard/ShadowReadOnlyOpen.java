package jp.co.pridavia.yearcard;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The host's part: on a device, opening a missing file for reading fails with ENOENT. Robolectric's
 * own open picks its file mode from the permission bits, so a read-only open (BitmapFactory.decodeFile,
 * for one) creates an empty file instead.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class ShadowReadOnlyOpen extends ShadowLinux {

    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if ((flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY && !new File(path).exists()) {
            throw new ErrnoException("open", OsConstants.ENOENT);
        }
        return super.open(path, flags, mode);
    }
}
