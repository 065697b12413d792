package com.edu.twohour.mvvm.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;

import b2.j_2;

import base.BaseViewModel;

import bc.a_2;

import com.edu.common.model.entity.BaseResp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;

import kb.AsyncChain;
import kb.m_2;

import lb.b_2;

import app.config.UiUtils;

public class CacheViewModel extends BaseViewModel {
    private j_2<String> cacheSize;
    private j_2<BaseResp> logoutResult;
    private j_2<Boolean> clearState;
    private j_2<Boolean> deleteState;

    public CacheViewModel(Application application) {
        super(application);
    }

    /**
     * Runs from doOnSubscribe, so clearState becomes true when the chain is subscribed, before
     * deleteCacheDir has returned.
     */
    private void onCacheCleared(b_2 task) {
        clearState.m(true);
    }

    /**
     * Depth-first because File.delete() fails on a non-empty directory. Stops at the first child
     * that cannot be removed and returns false, leaving the remaining entries in place.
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
        // Removes the cache directory itself as well as its contents.
        return deleteRecursive(getApplication().getCacheDir());
    }

    private void onCacheClearFailed() {
        clearState.m(false);
    }

    // Sums the sizes of all files below a directory, one sub-task per sub-directory.
    private static class DirSizeTask extends RecursiveTask<Long> {
        final File file;

        public DirSizeTask(File file) {
            this.file = file;
        }

        /**
         * A plain file returns its own length. A directory whose listFiles() is null adds 0. Files
         * are summed inline and only sub-directories get tasks, so there is one task per
         * directory, not per file.
         */
        @Override
        public Long compute() {
            if (file.isFile()) {
                return file.length();
            }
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
                // invokeAll forks every sub-task and waits for them, so each join() here returns
                // an already computed size.
                for (DirSizeTask task : invokeAll(subTasks)) {
                    size += task.join();
                }
            }
            return size;
        }
    }

    private void computeCacheSize() {
        ForkJoinPool mPool = new ForkJoinPool();
        File cacheDir = getApplication().getCacheDir();
        Long bytes = mPool.invoke(new DirSizeTask(cacheDir));
        // Bytes to MiB, rounded to whole units: 5,242,880 bytes gives "5M" and 1.6 MiB gives "2M".
        // The fixed locale keeps the number format independent of the device locale.
        cacheSize.m(String.format(Locale.CHINA, "%.0fM", ((float) bytes) / (1024 * 1024)));
    }

    public void clearCache() {
        AsyncChain.supply(() -> deleteCacheDir())
                .subscribeOn(a_2.b())
                .doOnSubscribe((the) -> onCacheCleared(the))
                .doOnError(() -> onCacheClearFailed())
                .subscribe(new m_2<Boolean>() {
                    @Override
                    public void a(Boolean item) {
                        deleteState.m(item);
                    }

                    @Override
                    public void onError(Throwable t) {
                        UiUtils.showToast("删除出现故障");
                    }

                    @Override
                    public void b(b_2 disposable) {
                    }
                });
    }

    public void calculateCacheSize() {
        // Hands computeCacheSize to the scheduler instead of walking every cache file inline.
        a_2.b().b().b(() -> computeCacheSize());
    }

    public LiveData<String> getCacheSize() {
        // Created on first request; later calls return the same instance.
        if (cacheSize == null) {
            cacheSize = new j_2<>();
        }
        return cacheSize;
    }

    public j_2<Boolean> getDeleteState() {
        if (deleteState == null) {
            deleteState = new j_2<>();
        }
        return deleteState;
    }

    public LiveData<BaseResp> getLogoutResult() {
        if (logoutResult == null) {
            logoutResult = new j_2<>();
        }
        return logoutResult;
    }

    public LiveData<Boolean> getClearState() {
        if (clearState == null) {
            clearState = new j_2<>();
        }
        return clearState;
    }

    public void logout() {
        if (user != null) {
            userService.logout(user.token)
                    .subscribeOn(a_2.b())
                    .observeOn(jb.b_2.c())
                    .subscribe(new m_2<BaseResp>() {
                        @Override
                        public void a(BaseResp resp) {
                            // Local account data is cleared on both success and error, so the user
                            // is always logged out locally, whatever the server answers.
                            clearLocalUser();
                            setLoading(false);
                        }

                        @Override
                        public void onError(Throwable t) {
                            clearLocalUser();
                            setLoading(false);
                        }

                        @Override
                        public void b(b_2 disposable) {
                        }
                    });
        } else {
            // With no user there is no token to send, so only local state is reset.
            clearLocalUser();
            setLoading(false);
        }
    }

    public void clearLocalUser() {
        accountManager.clear();
    }
}
