/*
 * Stores, reads and deletes game save data either on the SDK's own backend or in Play Games saved
 * games, chosen per call by the server flag of the three public operations. The backend path looks
 * up the current SDK user, hands the request to SnapshotApi and posts the callback results to the
 * main thread. The Play Games path lazily creates one shared SnapshotsClient and opens the named
 * snapshot, creating it if it is absent. It then resolves conflicts and does the operation on the
 * worker executor, and reports to the listener on the main executor. Bytes stored in Play Games
 * are Base64-encoded on write and decoded on read. authenticate and markAuthenticated keep a
 * signed-in flag that only authenticate reads.
 */
package com.sf.sdk.playgames;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.SnapshotsClient.DataOrConflict;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.sf.sdk.SFGameService;
import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.api.Callback;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.core.R;
import com.sf.sdk.data.SFGameSnapshot;
import com.sf.sdk.data.SFSnapshotMetadata;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.request.SnapshotApi;
import com.sf.sdk.service.AppExecutors;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * Google Play Games 存档服务。
 */
public class PlayGamesService implements SFGameService {

    /**
     * Used to create the Play Games clients, to reach the application context for SDK
     * initialization and to load localized error strings.
     */
    private final Activity activity;
    /**
     * Every Play Games completion listener runs through this executor, so listener callbacks from
     * the Google path arrive on the main thread.
     */
    private final Executor mainExecutor;
    /**
     * Runs conflict resolution, content reading and the commit step, keeping snapshot I/O off the
     * main thread.
     */
    private final Executor workerExecutor;

    /**
     * Null until the first Google operation calls ensureClient; after that it is shared by every
     * Google snapshot chain and by resolveConflict.
     */
    private SnapshotsClient snapshotsClient;
    /**
     * Written by markAuthenticated and by the completion listener of authenticate, which runs on
     * the main executor; read only by authenticate to skip a repeated sign-in.
     */
    private boolean signedIn;

    public PlayGamesService(Activity activity) {
        this.activity = activity;
        this.mainExecutor = AppExecutors.mainThread();
        this.workerExecutor = AppExecutors.workerThread();
    }

    @Override
    public void deleteSnapshot(String uniqueName, boolean server, SFRequestResultListener listener) {
        // Google deletes open the snapshot with creation enabled first, so deleting a name that
        // has no saved game creates it and then deletes it.
        if (server)
            deleteServerSnapshot(uniqueName, listener);
        else
            deleteGoogleSnapshot(uniqueName, listener);
    }

    @Override
    public void readSnapshots(String uniqueName, boolean server, SFRequestResultListener listener) {
        if (server)
            readServerSnapshot(uniqueName, listener);
        else
            readGoogleSnapshot(uniqueName, listener);
    }

    @Override
    public void writeSnapshot(String uniqueName, byte[] data, SFSnapshotMetadata metadata, boolean server, SFRequestResultListener listener) {
        // Metadata is used only by the Play Games path; the backend write receives just the name
        // and the data.
        if (server)
            writeServerSnapshot(uniqueName, data, listener);
        else
            writeGoogleSnapshot(uniqueName, data, metadata, listener);
    }

    // ==================== Server Snapshot ====================

    private void readServerSnapshot(String uniqueName, SFRequestResultListener listener) {
        // The backend keys saves by the current user's uid, so without a signed-in SDK user the
        // request fails at once.
        SFUser user = SFPlatformImpl.getInstance().getCurrentUser();
        if (user == null) {
            // This failure is reported synchronously on the caller's thread, whereas every backend
            // result is posted to the main thread.
            if (listener != null)
                listener.onFailed(-1, activity.getString(R.string.sf_user_not_login));
            return;
        }
        SnapshotApi.readSnapshot(user.getUid(), uniqueName, new Callback() {
            @Override
            public void onSuccess(Object obj) {
                // The backend callback is expected to deliver the save as a String; any other type
                // makes this cast throw inside the callback.
                readSuccess((String) obj);
            }

            private void readSuccess(final String data) {
                Logger.i("SFSDK", "Server Snapshot read successfully.\n" + data);
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            SFGameSnapshot snapshot = new SFGameSnapshot();
                            snapshot.setUniqueName(uniqueName);
                            // The text is turned back into bytes as UTF-8, matching new
                            // String(data) in the write path, since Android's default charset is
                            // UTF-8.
                            snapshot.setSnapshotData(data.getBytes(StandardCharsets.UTF_8));
                            listener.onSuccess(snapshot);
                        }
                    }
                });
            }

            @Override
            public void onFailed(final int code, final String message) {
                // The backend's own code and message are passed through unchanged, so on this path
                // listeners see backend codes rather than the -1 used by the Google path.
                Logger.e("SFSDK", "Server Snapshot read failed. code:" + code + ", message:" + message);
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            }
        });
    }

    private void writeServerSnapshot(String uniqueName, byte[] data, SFRequestResultListener listener) {
        // Same user check and synchronous failure as the backend read.
        SFUser user = SFPlatformImpl.getInstance().getCurrentUser();
        if (user == null) {
            if (listener != null)
                listener.onFailed(-1, activity.getString(R.string.sf_user_not_login));
            return;
        }
        // The bytes are sent as text decoded with the default charset, so the backend stores a
        // string, not raw bytes.
        SnapshotApi.writeSnapshot(user.getUid(), uniqueName, new String(data), new Callback() {
            @Override
            public void onSuccess(Object obj) {
                // The success object is ignored; the listener receives the bytes that were sent,
                // not a copy read back from the backend.
                writeSuccess((Void) obj);
            }

            private void writeSuccess(Void v) {
                Logger.i("SFSDK", "Server Snapshot write successfully.");
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            SFGameSnapshot snapshot = new SFGameSnapshot();
                            snapshot.setUniqueName(uniqueName);
                            snapshot.setSnapshotData(data);
                            listener.onSuccess(snapshot);
                        }
                    }
                });
            }

            @Override
            public void onFailed(final int code, final String message) {
                Logger.e("SFSDK", "Server Snapshot write failed. code:" + code + ", message:" + message);
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            }
        });
    }

    private void deleteServerSnapshot(String uniqueName, SFRequestResultListener listener) {
        // Same user check and synchronous failure as the backend read.
        SFUser user = SFPlatformImpl.getInstance().getCurrentUser();
        if (user == null) {
            if (listener != null)
                listener.onFailed(-1, activity.getString(R.string.sf_user_not_login));
            return;
        }
        SnapshotApi.deleteSnapshot(user.getUid(), uniqueName, new Callback() {
            @Override
            public void onSuccess(Object obj) {
                // Unlike read and write, the delete result is forwarded as it is rather than
                // wrapped in an SFGameSnapshot.
                deleteSuccess((String) obj);
            }

            private void deleteSuccess(final String result) {
                Logger.i("SFSDK", "Server Snapshot delete successfully.");
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSuccess(result);
                        }
                    }
                });
            }

            @Override
            public void onFailed(final int code, final String message) {
                Logger.e("SFSDK", "Server Snapshot delete failed. code:" + code + ", message:" + message);
                AppExecutors.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            }
        });
    }

    // ==================== Google Snapshot ====================

    private void ensureClient() {
        // Every Google operation calls this first, so all of them reuse the client created here on
        // the first call.
        if (snapshotsClient == null) {
            snapshotsClient = PlayGames.getSnapshotsClient(activity);
        }
    }

    private void readGoogleSnapshot(String uniqueName, SFRequestResultListener listener) {
        ensureClient();
        // Opened with createIfNotFound true and conflict policy value 3, so a name with no saved
        // game is created rather than reported as missing.
        snapshotsClient
                .open(uniqueName, true, 3)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Only logs; the chain still runs the next continuation, which receives
                        // the failed task.
                        Logger.e("SFSDK", "Google Play Games Snapshot open with exception:" + e);
                    }
                })
                .continueWithTask(workerExecutor, new Continuation<DataOrConflict<Snapshot>, Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(@NonNull Task<DataOrConflict<Snapshot>> task) {
                        // Calling getResult on a failed open throws, which fails this step's task;
                        // otherwise the open result goes to resolveConflict at attempt 0.
                        return resolveConflict(task.getResult(), 0);
                    }
                })
                .continueWith(workerExecutor, new Continuation<Snapshot, SFGameSnapshot>() {
                    @Override
                    public SFGameSnapshot then(@NonNull Task<Snapshot> task) throws Exception {
                        // A failure in the open or resolve steps, or a null snapshot, skips the
                        // read and returns null instead of throwing.
                        if (task.isSuccessful() && task.getResult() != null) {
                            Snapshot snapshot = task.getResult();
                            // The contents are copied into a local array before the snapshot is
                            // closed below.
                            byte[] data = snapshot.getSnapshotContents().readFully();
                            SFGameSnapshot gameSnapshot = toGameSnapshot(snapshot.getMetadata());
                            // A read changes nothing, so the opened snapshot is closed unchanged.
                            snapshotsClient.discardAndClose(snapshot);
                            // Reverses the NO_WRAP Base64 encoding done by writeGoogleSnapshot,
                            // giving back the caller's original bytes; contents that are not valid
                            // Base64 make decode throw IllegalArgumentException, which fails this
                            // task.
                            gameSnapshot.setSnapshotData(Base64.decode(data, Base64.NO_WRAP));
                            return gameSnapshot;
                        }
                        // Because an earlier failure becomes a successful null result here, the
                        // completion listener then finds no exception and reports -1 with a null
                        // message from errorMessage.
                        return null;
                    }
                })
                .addOnCompleteListener(mainExecutor, new OnCompleteListener<SFGameSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<SFGameSnapshot> task) {
                        if (listener == null)
                            return;
                        if (task.isSuccessful() && task.getResult() != null) {
                            SFGameSnapshot result = task.getResult();
                            // Logs the decoded save as text using the default charset.
                            Logger.i("SFSDK", "Google Play Games Snapshot read successfully.\n" + new String(result.getSnapshotData()));
                            listener.onSuccess(result);
                        } else {
                            String errorMsg = errorMessage(task.getException());
                            Logger.e("SFSDK", "Google Play Games Snapshot read snapshot failed:" + errorMsg);
                            // Every Google-path failure is reported with code -1; the detail is
                            // carried only in the message.
                            listener.onFailed(-1, errorMsg);
                        }
                    }
                });
    }

    private void writeGoogleSnapshot(String uniqueName, byte[] data, SFSnapshotMetadata metadata, SFRequestResultListener listener) {
        ensureClient();
        snapshotsClient
                .open(uniqueName, true, 3)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Logger.e("SFSDK", "Google Play Games Snapshot open with exception:" + e);
                    }
                })
                .continueWithTask(workerExecutor, new Continuation<DataOrConflict<Snapshot>, Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(@NonNull Task<DataOrConflict<Snapshot>> task) {
                        // The same open-and-resolve prefix as the read chain; a failed open fails
                        // this step's task.
                        return resolveConflict(task.getResult(), 0);
                    }
                })
                .continueWithTask(workerExecutor, new Continuation<Snapshot, Task<SnapshotMetadata>>() {
                    @Override
                    public Task<SnapshotMetadata> then(@NonNull Task<Snapshot> task) {
                        // On failure the else branch passes the original exception on as a failed
                        // task, so the completion listener can turn it into a message.
                        if (task.isSuccessful()) {
                            Snapshot snapshot = task.getResult();
                            // Encoded as Base64 without line breaks before storing; for example 3
                            // input bytes become 4 ASCII characters, and readGoogleSnapshot
                            // reverses this.
                            snapshot.getSnapshotContents().writeBytes(Base64.encode(data, Base64.NO_WRAP));
                            SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
                            // With null metadata an empty change is committed, so only the
                            // contents are updated.
                            if (metadata != null) {
                                if (metadata.getDescription() != null) {
                                    builder.setDescription(metadata.getDescription());
                                }
                                if (metadata.getCoverImage() != null) {
                                    builder.setCoverImage(metadata.getCoverImage());
                                }
                                // Progress and played time are always applied when metadata is
                                // given, so a zero value overwrites earlier ones, while
                                // description and cover image are applied only when they are
                                // non-null.
                                builder.setProgressValue(metadata.getProgressValue());
                                builder.setPlayedTimeMillis(metadata.getPlayedTimeMillis());
                            }
                            // commitAndClose saves the new contents and closes the snapshot; the
                            // metadata it returns becomes the next step's result.
                            return snapshotsClient.commitAndClose(snapshot, builder.build());
                        } else {
                            Exception e = task.getException();
                            // A cancelled task carries no exception, so a generic one is created
                            // to keep the chain failing instead of passing on a null result.
                            if (e == null)
                                e = new RuntimeException("Google Play Games Snapshot write snapshot failed.");
                            TaskCompletionSource<SnapshotMetadata> source = new TaskCompletionSource<>();
                            source.setException(e);
                            return source.getTask();
                        }
                    }
                })
                .addOnCompleteListener(mainExecutor, new OnCompleteListener<SnapshotMetadata>() {
                    @Override
                    public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                        if (listener == null)
                            return;
                        if (task.isSuccessful() && task.getResult() != null) {
                            Logger.i("SFSDK", "Google Play Games Snapshot write successfully.");
                            // The reported snapshot is built from the committed metadata, and its
                            // data is the caller's unencoded input rather than the stored Base64
                            // text.
                            SFGameSnapshot gameSnapshot = toGameSnapshot(task.getResult());
                            gameSnapshot.setSnapshotData(data);
                            listener.onSuccess(gameSnapshot);
                        } else {
                            String errorMsg = errorMessage(task.getException());
                            Logger.e("SFSDK", "Google Play Games Snapshot write failed:" + errorMsg);
                            listener.onFailed(-1, errorMsg);
                        }
                    }
                });
    }

    private void deleteGoogleSnapshot(String uniqueName, SFRequestResultListener listener) {
        ensureClient();
        snapshotsClient
                .open(uniqueName, true, 3)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Logger.e("SFSDK", "Google Play Games Snapshot open with exception:" + e);
                    }
                })
                .continueWithTask(workerExecutor, new Continuation<DataOrConflict<Snapshot>, Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(@NonNull Task<DataOrConflict<Snapshot>> task) {
                        return resolveConflict(task.getResult(), 0);
                    }
                })
                .continueWithTask(workerExecutor, new Continuation<Snapshot, Task<String>>() {
                    @Override
                    public Task<String> then(@NonNull Task<Snapshot> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            // Deletes using the metadata of the snapshot that was just opened and
                            // resolved; the String carried by the resulting task goes to the
                            // listener.
                            return snapshotsClient.delete(task.getResult().getMetadata());
                        } else {
                            Exception e = task.getException();
                            if (e == null)
                                e = new RuntimeException("Google Play Games Snapshot delete failed.");
                            TaskCompletionSource<String> source = new TaskCompletionSource<>();
                            source.setException(e);
                            return source.getTask();
                        }
                    }
                })
                .addOnCompleteListener(mainExecutor, new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (listener == null)
                            return;
                        if (task.isSuccessful()) {
                            Logger.i("SFSDK", "Google Play Games Snapshot delete successfully.");
                            // Only isSuccessful is checked, so a successful delete forwards its
                            // result even when it is null.
                            listener.onSuccess(task.getResult());
                        } else {
                            String errorMsg = errorMessage(task.getException());
                            Logger.e("SFSDK", "Google Play Games Snapshot delete failed:" + errorMsg);
                            listener.onFailed(-1, errorMsg);
                        }
                    }
                });
    }

    /**
     * 递归解决快照冲突。
     *
     * @param dataOrConflict 打开或冲突解决的结果
     * @param attempt        当前尝试次数
     * @return 解决后的最新快照
     */
    private Task<Snapshot> resolveConflict(final @NonNull SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict,
                                           final int attempt) {
        // Without a conflict the opened data is wrapped in an already completed task, so both
        // branches return a Task that callers can chain on.
        if (!dataOrConflict.isConflict()) {
            TaskCompletionSource<Snapshot> source = new TaskCompletionSource<>();
            source.setResult(dataOrConflict.getData());
            return source.getTask();
        }

        Logger.i("SFSDK", "Google Play Games open snapshot in a conflict, start to resolve conflict...");
        SnapshotsClient.SnapshotConflict snapshotConflict = dataOrConflict.getConflict();
        assert snapshotConflict != null;

        final String conflictId = snapshotConflict.getConflictId();
        Snapshot snapshot = snapshotConflict.getSnapshot();
        Snapshot conflictSnapshot = snapshotConflict.getConflictingSnapshot();
        // Keeps whichever snapshot was modified later, and the first one on a tie; for example,
        // timestamps 1000 and 2000 select the conflicting snapshot.
        Snapshot resolveSnapshot = snapshot;
        if (snapshot.getMetadata().getLastModifiedTimestamp()
                < conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
            resolveSnapshot = conflictSnapshot;
        }

        // Resolving can produce a new conflict, hence the recursive continuation; it has no
        // executor argument, so by the Tasks API default it runs on the main thread.
        return snapshotsClient.resolveConflict(conflictId, resolveSnapshot)
                .continueWithTask(new Continuation<DataOrConflict<Snapshot>, Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(@NonNull Task<DataOrConflict<Snapshot>> task) throws Exception {
                        // attempt starts at 0 and rises by one each round, so at most eleven
                        // resolve calls are made; after the call made at attempt 10 the chain
                        // fails here without checking that call's result.
                        if (attempt >= 10) {
                            throw new Exception("Google Play Games Could not resolve snapshot conflicts.");
                        }
                        // If the resolve call failed, getResult throws here and fails the whole
                        // chain.
                        return resolveConflict(task.getResult(), attempt + 1);
                    }
                });
    }

    /**
     * 从异常中获取错误信息
     */
    private String errorMessage(Exception exception) {
        // Null is returned when there is no exception, and the callers then pass it to onFailed as
        // the message.
        if (exception == null)
            return null;
        if (exception instanceof ApiException) {
            ApiException apiException = (ApiException) exception;
            // Codes found in the table use its text; unknown codes, 12501 for example, fall back
            // to the exception's own message.
            String statusMsg = ErrorMessages.getMessage(apiException.getStatusCode());
            if (!TextUtils.isEmpty(statusMsg))
                return statusMsg;
        }
        return exception.getMessage();
    }

    /**
     * 将 Play Games SDK 的 SnapshotMetadata 转为 {@link SFGameSnapshot}
     */
    private SFGameSnapshot toGameSnapshot(SnapshotMetadata metadata) {
        // Copies the owner's display name and the metadata fields; each caller sets the snapshot
        // data separately.
        Player player = metadata.getOwner();
        SFGameSnapshot snapshot = new SFGameSnapshot();
        snapshot.setPlayerName(player.getDisplayName());
        snapshot.setSnapshotId(metadata.getSnapshotId());
        snapshot.setUniqueName(metadata.getUniqueName());
        snapshot.setDescription(metadata.getDescription());
        snapshot.setDeviceName(metadata.getDeviceName());
        snapshot.setPlayedTime(metadata.getPlayedTime());
        snapshot.setProgressValue(metadata.getProgressValue());
        snapshot.setLastModifiedTimestamp(metadata.getLastModifiedTimestamp());
        snapshot.setHasChangePending(metadata.hasChangePending());
        return snapshot;
    }

    public void markAuthenticated() {
        // Once this is true, nothing in this class sets it back to false, because authenticate
        // returns early while it is true.
        signedIn = true;
    }

    public void authenticate() {
        if (signedIn)
            return;
        // The SDK is initialized from the application context before any Play Games client is
        // requested.
        PlayGamesSdk.initialize(activity.getApplicationContext());
        final GamesSignInClient signInClient = PlayGames.getGamesSignInClient(activity);
        signInClient.isAuthenticated()
                .continueWithTask(workerExecutor, new Continuation<AuthenticationResult, Task<AuthenticationResult>>() {
                    @Override
                    public Task<AuthenticationResult> then(@NonNull Task<AuthenticationResult> task) {
                        // If the player is already authenticated, the result is passed on as a
                        // completed task and no sign-in is started; otherwise, including when the
                        // check itself failed, interactive signIn is started.
                        if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                            TaskCompletionSource<AuthenticationResult> source = new TaskCompletionSource<>();
                            source.setResult(task.getResult());
                            return source.getTask();
                        } else {
                            return signInClient.signIn();
                        }
                    }
                })
                .addOnCompleteListener(mainExecutor, new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthenticationResult> task) {
                        // A failed task or a sign-in that leaves the player unauthenticated sets
                        // the flag to false, so the next authenticate call tries again.
                        signedIn = task.isSuccessful() && task.getResult().isAuthenticated();
                        Logger.i("SFSDK", "Google Games authentication state: " + signedIn);
                    }
                });

    }

    @Override
    public Activity getActivity() {
        return activity;
    }
}
