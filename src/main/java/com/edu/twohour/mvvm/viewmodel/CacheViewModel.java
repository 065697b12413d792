/*
 * Exposes cache and logout results to the UI through LiveData. clearCache deletes the app cache
 * directory on an IO thread, calculateCacheSize sums it with a fork/join task and posts a megabyte
 * string, and logout asks the user service to log out and then clears the local account. The
 * deleteState, cacheSize and logoutResult holders are created only by their getters, so observers
 * obtain them before the matching action is started.
 */
package com.edu.twohour.mvvm.viewmodel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import android.app.Application;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import app.base.BaseViewModel;

import io.reactivex.schedulers.Schedulers;

import com.edu.common.model.entity.BaseResp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

import io.reactivex.disposables.Disposable;

import app.config.UiUtils;

public class CacheViewModel extends BaseViewModel {
    private MutableLiveData<String> cacheSize;
    private MutableLiveData<BaseResp> logoutResult;
    /**
     * Created eagerly, unlike the other holders, so the failure path in onCacheClearFailed can
     * post to it even if getClearState was never called.
     */
    private MutableLiveData<Boolean> clearState = new MutableLiveData<>();
    private MutableLiveData<Boolean> deleteState;

    public CacheViewModel(Application application) {
        super(application);
    }

    /**
     * Deletes children before their parent, because File.delete only removes empty directories.
     * The first failure stops the walk and returns false, leaving the remaining entries in place.
     * The root is deleted too, so the cache directory itself is removed.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            for (String str : fileOrDirectory.list()) {
                if (!deleteRecursive(new File(fileOrDirectory, str))) {
                    return false;
                }
            }
        }
        return fileOrDirectory.delete();
    }

    private Boolean deleteCacheDir() {
        return deleteRecursive(getApplication().getCacheDir());
    }

    private void onCacheClearFailed() {
        clearState.postValue(false);
    }

    // Sums the sizes of all files below a directory, one sub-task per sub-directory.
    private static class DirSizeTask extends RecursiveTask<Long> {
        final File file;

        public DirSizeTask(File file) {
            this.file = file;
        }

        @Override
        public Long compute() {
            if (file.isFile()) {
                return file.length();
            }
            // listFiles returns null for a non-directory or an unreadable path, which then counts
            // as 0 bytes.
            File[] children = file.listFiles();
            long size = 0;
            if (children != null) {
                List<DirSizeTask> subTasks = new ArrayList<>();
                for (File child : children) {
                    if (child.isFile()) {
                        size += child.length();
                    } else {
                        subTasks.add(new DirSizeTask(child));
                    }
                }
                // Files are summed inline and only sub-directories become sub-tasks; invokeAll
                // forks them and waits, so each join returns that subtree's finished total.
                for (DirSizeTask task : invokeAll(subTasks)) {
                    size += task.join();
                }
            }
            return size;
        }
    }

    private void computeCacheSize() {
        // invoke blocks until the whole tree is summed, which is why calculateCacheSize runs this
        // on an IO scheduler.
        ForkJoinPool mPool = new ForkJoinPool();
        File cacheDir = getApplication().getCacheDir();
        Long bytes = mPool.invoke(new DirSizeTask(cacheDir));
        // Bytes are divided by 1024*1024 and rounded to whole megabytes, e.g. 5,767,168 bytes is
        // 5.5 and prints as "6M".
        cacheSize.postValue(String.format(Locale.CHINA, "%.0fM", ((float) bytes) / (1024 * 1024)));
    }

    public void clearCache() {
        // The Boolean result reaches clearState through doOnSuccess and then deleteState in
        // onSuccess; an exception posts false to clearState and then shows a toast.
        Single.fromCallable(() -> deleteCacheDir())
                .subscribeOn(Schedulers.io())
                .doOnSuccess((ok) -> clearState.postValue(ok))
                .doOnError((e) -> onCacheClearFailed())
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean item) {
                        deleteState.postValue(item);
                    }

                    @Override
                    public void onError(Throwable t) {
                        UiUtils.showToast("删除出现故障");
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });
    }

    public void calculateCacheSize() {
        // The returned Disposable is not kept; the result arrives only through the cacheSize
        // LiveData.
        Schedulers.io().scheduleDirect(() -> computeCacheSize());
    }

    public LiveData<String> getCacheSize() {
        if (cacheSize == null) {
            cacheSize = new MutableLiveData<>();
        }
        return cacheSize;
    }

    public MutableLiveData<Boolean> getDeleteState() {
        if (deleteState == null) {
            deleteState = new MutableLiveData<>();
        }
        return deleteState;
    }

    public LiveData<BaseResp> getLogoutResult() {
        if (logoutResult == null) {
            logoutResult = new MutableLiveData<>();
        }
        return logoutResult;
    }

    public LiveData<Boolean> getClearState() {
        if (clearState == null) {
            clearState = new MutableLiveData<>();
        }
        return clearState;
    }

    public void logout() {
        if (user != null) {
            userService.logout(user.token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<BaseResp>() {
                        // Local account data is cleared on both success and error, so the user is
                        // logged out locally even when the server call fails; only success
                        // publishes the response.
                        @Override
                        public void onSuccess(BaseResp resp) {
                            clearLocalUser();
                            setLoading(false);
                            logoutResult.setValue(resp);
                        }

                        @Override
                        public void onError(Throwable t) {
                            clearLocalUser();
                            setLoading(false);
                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }
                    });
        } else {
            // With no user there is no remote call, and logoutResult is not set.
            clearLocalUser();
            setLoading(false);
        }
    }

    public void clearLocalUser() {
        accountManager.clear();
    }
}
