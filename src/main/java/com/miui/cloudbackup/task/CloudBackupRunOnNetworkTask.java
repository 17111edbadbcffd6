/*
 * Lets subclass steps run against a fixed CloudBackupNetwork and, when that network cannot be
 * attached, parks the task in a waiting step until it can, then resumes at the step that failed.
 * runTaskAtStep sends waiting steps to waitingNetworkToNextStep and all other steps to
 * runOnNetworkAtStep. mStepWaitingForNetwork carries the step to resume between those calls.
 * Waiting tells apart "no network at all" from "some network, but not the required one".
 */
package com.miui.cloudbackup.task;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;

import com.miui.cloudbackup.manager.NetworkManager;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class CloudBackupRunOnNetworkTask extends CloudBackupTask {
    public static class NetworkTaskContext extends TaskContext {
        public final CloudBackupNetwork network;

        public NetworkTaskContext(Context context, Account account, Handler listenerHandler,
                CloudBackupNetwork network) {
            super(context, account, listenerHandler);
            this.network = network;
        }
    }

    /**
     * The private constructor means only the two waiting constants exist, so isWaitingNetworkStep
     * can compare by reference.
     */
    public static final class NetworkTaskStep extends RunTaskStep {
        public static final NetworkTaskStep WAIT_FOR_ANY_NETWORK =
                new NetworkTaskStep("WAIT_FOR_ANY_NETWORK");
        public static final NetworkTaskStep WAIT_FOR_PROPER_NETWORK =
                new NetworkTaskStep("WAIT_FOR_PROPER_NETWORK");

        private NetworkTaskStep(String stepName) {
            super(stepName);
        }

        public static boolean isWaitingNetworkStep(RunTaskStep step) {
            return WAIT_FOR_ANY_NETWORK == step
                    || WAIT_FOR_PROPER_NETWORK == step;
        }
    }

    private final CloudBackupNetwork mNetwork;

    private RunTaskStep mStepWaitingForNetwork;

    public CloudBackupRunOnNetworkTask(NetworkTaskContext context) {
        super(context);
        if (context.network == null) {
            throw new NullPointerException("network == null");
        }
        mNetwork = context.network;
    }

    /**
     * Tries to attach a network of any kind and uses success as the test. A side effect is that
     * this any-network stays attached in NetworkManager.
     */
    private boolean isAnyNetworkConnected(NetworkManager networkManager) {
        try {
            networkManager.attachNetwork(CloudBackupNetwork.createAnyNetwork(getContext()));
            return true;
        } catch (CloudBackupNetwork.NetworkNotAvailableException ex) {
            return false;
        }
    }

    @Override
    protected RunTaskStep runTaskAtStep(RunTaskStep step) throws TaskException {
        if (NetworkTaskStep.isWaitingNetworkStep(step)) {
            return waitingNetworkToNextStep(step);
        }
        try {
            return runOnNetworkAtStep(mNetwork, step);
        } catch (CloudBackupNetwork.NetworkNotAvailableException ex) {
            // Remembered so that waiting can resume at the step that failed. The first step is
            // null, kept as WAITING, which run turns back into null.
            mStepWaitingForNetwork = step == null ? RunTaskStep.WAITING : step;
            return isAnyNetworkConnected(NetworkManager.getInstance())
                    ? NetworkTaskStep.WAIT_FOR_PROPER_NETWORK
                    : NetworkTaskStep.WAIT_FOR_ANY_NETWORK;
        }
    }

    protected abstract RunTaskStep runOnNetworkAtStep(CloudBackupNetwork network, RunTaskStep step)
            throws CloudBackupNetwork.NetworkNotAvailableException, TaskException;

    /**
     * Loops while the computed step equals the waiting step passed in. Each pass tries to attach
     * mNetwork; on success it returns the remembered step. On failure it waits up to one minute
     * for a config change, then works out the waiting step again. A change of waiting kind (for
     * example, Wi-Fi appearing while in WAIT_FOR_ANY_NETWORK) ends the loop, so run records the
     * new step and calls back in.
     */
    private RunTaskStep waitingNetworkToNextStep(RunTaskStep waitingStep) {
        NetworkManager networkManager = NetworkManager.getInstance();
        RunTaskStep nextStep = waitingStep;
        while (nextStep == waitingStep) {
            // A new latch and listener are made on every pass, and the listener is added before
            // attaching. A config change that happens between a failed attach and await still
            // counts down the latch.
            final CountDownLatch networkConfigChangedSignal = new CountDownLatch(1);
            NetworkManager.NetworkConfigListener listener = new NetworkManager.NetworkConfigListener() {
                @Override
                public void onNetworkConfigChangedInMainThread() {
                    networkConfigChangedSignal.countDown();
                }
            };
            networkManager.addListener(listener);
            try {
                networkManager.attachNetwork(mNetwork);
                nextStep = mStepWaitingForNetwork;
            } catch (CloudBackupNetwork.NetworkNotAvailableException ex) {
                try {
                    networkConfigChangedSignal.await(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    // Interruption is rethrown unchecked as TaskInterruptedException, so the task
                    // ends as cancelled.
                    CloudBackupTask.breakTaskByException(e);
                }
                nextStep = isAnyNetworkConnected(networkManager)
                        ? NetworkTaskStep.WAIT_FOR_PROPER_NETWORK
                        : NetworkTaskStep.WAIT_FOR_ANY_NETWORK;
            } finally {
                // The listener is removed on every path, including the unchecked rethrow above.
                networkManager.removeListener(listener);
            }
        }
        return nextStep;
    }
}
