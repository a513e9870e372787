// Stand-in for Google Play Games Services v2 (play-services-games-v2): it needs the Play Games
// host app and Google's servers, which can't be had here.
package com.google.android.gms.games;

import android.os.Build;

import com.google.android.gms.common.StubUser;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Saved games kept in memory by unique name for the life of the process, as Play Games keeps them
 * in the cloud. Open hands out a copy, which stays open until commitAndClose stores its bytes and
 * metadata or discardAndClose drops it; delete removes the save. A copy committed after another
 * commit of the same save (as from a second device) is kept as a conflict, which open reports until
 * resolveConflict picks the version to keep.
 */
public class SnapshotsClient {

    /** Play Games' SNAPSHOT_NOT_FOUND status. */
    private static final int SNAPSHOT_NOT_FOUND = 26570;

    private static final Map<String, Snapshot> SAVED = new ConcurrentHashMap<>();
    /** Unique name → the version committed from a stale copy. */
    private static final Map<String, Snapshot> CONFLICTS = new ConcurrentHashMap<>();
    /** The copies handed out as data and not yet committed or discarded. */
    private static final Set<Snapshot> OPEN = ConcurrentHashMap.newKeySet();

    SnapshotsClient() {
    }

    /**
     * conflictPolicy is ignored, so a conflict is always reported; the SDK reports one only under
     * the manual policy and resolves the others itself.
     */
    public Task<DataOrConflict<Snapshot>> open(String uniqueName, boolean createIfNotFound, int conflictPolicy) {
        Snapshot saved = SAVED.get(uniqueName);
        if (saved == null) {
            if (!createIfNotFound) {
                return Tasks.forException(new ApiException(new Status(SNAPSHOT_NOT_FOUND)));
            }
            saved = new Snapshot(new SnapshotMetadata(new Player(StubUser.id(), StubUser.name()),
                    UUID.randomUUID().toString(), uniqueName, null, Build.MODEL, -1, -1,
                    System.currentTimeMillis()), new byte[0]);
            SAVED.put(uniqueName, saved);
        }
        Snapshot theirs = CONFLICTS.get(uniqueName);
        if (theirs != null) {
            return Tasks.forResult(new DataOrConflict<>(null,
                    new SnapshotConflict(UUID.randomUUID().toString(), copy(saved), copy(theirs))));
        }
        return Tasks.forResult(new DataOrConflict<>(opened(saved), null));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata old = snapshot.getMetadata();
        SnapshotMetadata metadata = new SnapshotMetadata(old.getOwner(), old.getSnapshotId(), old.getUniqueName(),
                change.getDescription() != null ? change.getDescription() : old.getDescription(),
                old.getDeviceName(),
                change.getPlayedTimeMillis() != null ? change.getPlayedTimeMillis() : old.getPlayedTime(),
                change.getProgressValue() != null ? change.getProgressValue() : old.getProgressValue(),
                System.currentTimeMillis());
        byte[] bytes = snapshot.getSnapshotContents().readFully();
        OPEN.remove(snapshot);
        Snapshot current = SAVED.get(old.getUniqueName());
        // A copy opened before the save's last commit no longer matches its metadata.
        (current != null && current.getMetadata() != old ? CONFLICTS : SAVED)
                .put(old.getUniqueName(), new Snapshot(metadata, bytes));
        System.out.println("[PlayGames] commitAndClose " + old.getUniqueName() + " " + bytes.length + " bytes");
        return Tasks.forResult(metadata);
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        OPEN.remove(snapshot);
        System.out.println("[PlayGames] discardAndClose " + snapshot.getMetadata().getUniqueName());
        return Tasks.forResult(null);
    }

    /**
     * Test look-up: whether a copy of the save handed out as data is still open.
     */
    public static boolean isOpenForTest(String uniqueName) {
        for (Snapshot snapshot : OPEN) {
            if (snapshot.getMetadata().getUniqueName().equals(uniqueName)) {
                return true;
            }
        }
        return false;
    }

    public Task<String> delete(SnapshotMetadata metadata) {
        System.out.println("[PlayGames] delete " + metadata.getUniqueName());
        if (SAVED.remove(metadata.getUniqueName()) == null) {
            return Tasks.forException(new ApiException(new Status(SNAPSHOT_NOT_FOUND)));
        }
        return Tasks.forResult(metadata.getSnapshotId());
    }

    /**
     * Keeps the chosen snapshot as the save of its name.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        // conflictId is not checked, and the save is found by the snapshot's unique name, while
        // the SDK resolves the conflict that the id names.
        CONFLICTS.remove(snapshot.getMetadata().getUniqueName());
        SAVED.put(snapshot.getMetadata().getUniqueName(), copy(snapshot));
        return Tasks.forResult(new DataOrConflict<>(opened(snapshot), null));
    }

    private static Snapshot opened(Snapshot snapshot) {
        Snapshot copy = copy(snapshot);
        OPEN.add(copy);
        return copy;
    }

    private static Snapshot copy(Snapshot snapshot) {
        return new Snapshot(snapshot.getMetadata(), snapshot.getSnapshotContents().readFully());
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    /**
     * Two versions of one save: the kept one and the one committed from a stale copy.
     */
    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
