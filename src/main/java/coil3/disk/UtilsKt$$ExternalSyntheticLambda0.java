/*
 * Supplies default objects on demand through one Function0 class whose integer tag picks what
 * invoke builds or returns. The choices are a disk cache sized from free space, an equality
 * delegate, a preview handler, a cache strategy, an OkHttp-backed network client, two lists of
 * loader targets, and null for any other tag. Cases 0, 4 and 5 build new objects on every call.
 * Cases 1 to 3 return shared instances.
 */
package coil3.disk;

import android.os.StatFs;

import androidx.compose.runtime.DynamicProvidableCompositionLocal;
import androidx.compose.runtime.StaticProvidableCompositionLocal;

import coil3.compose.AsyncImageModelEqualityDelegate$Companion$Default$1;
import coil3.compose.AsyncImagePreviewHandler$Companion$Default$1;
import coil3.compose.LocalAsyncImageModelEqualityDelegateKt;
import coil3.network.CacheStrategy;
import coil3.network.okhttp.internal.CallFactoryNetworkClient;
import coil3.network.okhttp.internal.OkHttpNetworkFetcherServiceLoaderTarget;
import coil3.util.DecoderServiceLoaderTarget;

import com.telvevio.tv.ui.components.TopBarKt;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlin.jvm.functions.Function0;
import kotlin.sequences.SequencesKt;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.scheduling.DefaultIoScheduler;
import kotlinx.coroutines.scheduling.DefaultScheduler;

import okhttp3.OkHttpClient;

import okio.FileSystem;
import okio.JvmSystemFileSystem;
import okio.Path;

public final class UtilsKt$$ExternalSyntheticLambda0 implements Function0 {
    /**
     * Fixed at construction; it selects the branch for every later invoke call.
     */
    public final int $r8$classId;

    public UtilsKt$$ExternalSyntheticLambda0(int i) {
        this.$r8$classId = i;
    }

    public final Object invoke() {
        switch (this.$r8$classId) {
            case 0: {
                JvmSystemFileSystem systemFileSystem = FileSystem.SYSTEM;
                DefaultScheduler defaultScheduler = Dispatchers.Default;
                DefaultIoScheduler defaultIoScheduler = DefaultIoScheduler.INSTANCE;
                // The cache lives in a fixed subfolder of the system temporary directory.
                Path directory = FileSystem.SYSTEM_TEMPORARY_DIRECTORY.resolve("coil3_disk_cache");
                // 10 MB, kept as the size whenever any step of the volume query throws.
                long maxSize = 10485760L;
                try {
                    File file = directory.toFile();
                    // The result of mkdir is ignored. If the folder is still missing, StatFs or
                    // its queries may throw, and the catch leaves the 10 MB minimum in place.
                    file.mkdir();
                    StatFs statFs = new StatFs(file.getAbsolutePath());
                    long blockCount = statFs.getBlockCountLong();
                    // 2% of the volume, kept between 10 MB and 250 MB
                    maxSize = coil3.util.UtilsKt.coerceIn((long) (0.02 * (statFs.getBlockSizeLong() * blockCount)), 10485760L, 262144000L);
                } catch (Exception e) {
                    // Keep the minimum size when the volume can't be queried.
                }
                // The IO scheduler and the system file system are passed along with the size and
                // the directory.
                return new RealDiskCache(maxSize, defaultIoScheduler, systemFileSystem, directory);
            }
            case 1:
                StaticProvidableCompositionLocal compositionLocal = LocalAsyncImageModelEqualityDelegateKt.LocalAsyncImageModelEqualityDelegate;
                return AsyncImageModelEqualityDelegate$Companion$Default$1.Default;
            case 2:
                return AsyncImagePreviewHandler$Companion$Default$1.INSTANCE;
            case 3:
                return CacheStrategy.DEFAULT;
            case 4:
                // A new OkHttpClient is built on each invocation, so its connection pools are not
                // shared between calls.
                OkHttpClient okHttpClient = new OkHttpClient();
                return new CallFactoryNetworkClient(okHttpClient);
            case 5: {
                Iterator iterator;
                try {
                    // Any Throwable while building the target list is rethrown as
                    // ServiceConfigurationError. Here the list holds one OkHttp fetcher target, so
                    // the result has one element.
                    iterator = Arrays.asList(new OkHttpNetworkFetcherServiceLoaderTarget[]{new OkHttpNetworkFetcherServiceLoaderTarget()}).iterator();
                } catch (Throwable e) {
                    throw new ServiceConfigurationError(e.getMessage(), e);
                }
                return coil3.util.UtilsKt.toImmutableList(SequencesKt.toList(SequencesKt.asSequence(iterator)));
            }
            case 6: {
                Iterator iterator;
                try {
                    // The array is empty, so this case returns an empty immutable list.
                    iterator = Arrays.asList(new DecoderServiceLoaderTarget[0]).iterator();
                } catch (Throwable e) {
                    throw new ServiceConfigurationError(e.getMessage(), e);
                }
                return coil3.util.UtilsKt.toImmutableList(SequencesKt.toList(SequencesKt.asSequence(iterator)));
            }
            // Tags above 6 and negative tags end here and return null.
            default:
                DynamicProvidableCompositionLocal dynamicProvidableCompositionLocal = TopBarKt.LocalUpdateStatus;
                return null;
        }
    }
}
