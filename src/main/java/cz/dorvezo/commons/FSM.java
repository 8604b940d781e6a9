package cz.dorvezo.commons;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.Objects;
import java.util.Set;

/**
 * A helper interface for reactive finite state machines.
 *
 * <p>You can build a reactive FSM using {@link FSM#of(LifecycleOwner, Set, FSM, Set)}:
 *
 * <pre>
 *     private LiveData&lt;State&gt; createFSM(LifecycleOwner lifecycleOwner) {
 *         MutableLiveState&lt;State&gt; startState = MutableLiveState.of(State.START);
 *         LiveState&lt;State&gt; endState = LiveState.of(State.END, startState.getLiveData().map(it -> it == State.START ? State.END : it));
 *         return FSM.of(lifecycleOwner, Set.of(startState, endState), startState.getState(),
 *                 Set.of(endState.getState()));
 *     }
 * </pre>
 *
 * In the example the function {@code createFSM} will create an FSM with two interconnected states.
 * The starting state is {@code START} and its <strong>live state</strong> is <strong>mutable</strong>:
 * it can be controlled by calling {@link MutableLiveState#postValue(FSM)} and
 * {@link MutableLiveState#setValue(FSM)}. The second state is {@code END}. Its <strong>live
 * state</strong> is <strong>read-only</strong> and derived from the first <strong>live
 * state</strong>. The {@code END} state is the terminal state, meaning the
 * FSM cannot transition further. This is expressed with the last argument of the {@code of} method,
 * which is the set of terminal <strong>states</strong>. The method will return the resulting
 * <strong>live state</strong> of this FSM.
 *
 * <p> You can think of each <strong>live state</strong> as a tuple of a <strong>state</strong> and
 * an associated <strong>Livedata</strong>. When the <strong>LiveData</strong> emits a new value,
 * the FSM transitions to that new value. The state of the FSM is never directly exposed to the user
 * of the class to ensure that the state transitions remain consistent.
 *
 * <p> There is no host or driver for this FSM, it is entirely up to the user to control the mutable
 * component of the <strong>live state</strong>s involed.
 *
 * <p> <em>IMPORTANT:</em> the same {@link MutableLiveState} object
 * can be used for only one FSM or it will not work properly. You need to create a new object
 * for a new FSM instance.
 */
public interface FSM {

    /**
     * Creates and returns a new FSM described in the javadoc of {@link FSM}.
     *
     * @param lifecycleOwner The lifecycle owner used internally to maintain the FSM.
     * @param transitions    All the transitions in this FSM, identified by their corresponding
     *                       states.
     * @param initialState   The state where the FSM starts, it must have a corresponding
     *                       transition.
     * @param terminalStates All or some of the states where the FSM can no longer transition.
     * @param <T>            The type of the state value, it is expected to be an enum.
     * @return A new live state tracking the state of this FSM, all terminal states will be the
     * terminal states of this new FSM.
     * @throws NullPointerException If any of the arguments are {@code null}.
     */
    static <T extends FSM> LiveData<T> of(LifecycleOwner lifecycleOwner,
            Set<LiveState<T>> transitions, T initialState, Set<T> terminalStates) {

        Objects.requireNonNull(lifecycleOwner, "owner is null");
        Objects.requireNonNull(transitions, "transitions are null");
        Objects.requireNonNull(initialState, "initial state is null");
        Objects.requireNonNull(terminalStates, "terminal states are null");

        //Create a mutable data to hold our state
        MutableLiveData<T> stateLiveData = new MutableLiveData<>(initialState);

        // The returned LiveData already holds initialState. attach only wires the observer for
        // that state's transition, and later steps are wired as the FSM moves.
        attach(stateLiveData, lifecycleOwner, transitions, initialState, terminalStates);

        return stateLiveData;
    }

    /**
     * A simple tuple of a state and a <strong>LiveData</strong>.
     *
     * @param <T> The type of the state object, it is expected to be an enum.
     */
    interface LiveState<T extends FSM> {

        /**
         * Creates and returns a new live state.
         *
         * @param state    Tha state of the FSM where this transition applies.
         * @param liveData The corresponding live data of this state, if this <strong>LiveData</strong>
         *                 updates, so does the FSM.
         * @param <T>      The type of the state value, it is expected to be an enum.
         * @return A new live state with the given <strong>LiveData</strong> and state.
         * @throws NullPointerException If any of the arguments are {@code null}.
         */
        static <T extends FSM> LiveState<T> of(T state, LiveData<T> liveData) {

            Objects.requireNonNull(state, "state is null");
            Objects.requireNonNull(liveData, "liveData are null");

            // No equals override, so a Set keeps two LiveStates with the same state. attach then
            // uses whichever the Set iterates first and ignores the other.
            return new LiveState<>() {

                @Override
                public T getState() {
                    return state;
                }

                @Override
                public LiveData<T> getLiveData() {
                    return liveData;
                }

            };
        }

        /**
         * Returns the state.
         *
         * @return The state.
         */
        T getState();

        /**
         * Returns the <strong>LiveData</strong>.
         *
         * @return The LiveData.
         */
        LiveData<T> getLiveData();

    }

    /**
     * A mutable version of the {@link LiveState}.
     *
     * @param <T> The type of the state object, it is expected to be an enum.
     */
    interface MutableLiveState<T extends FSM> extends LiveState<T> {
        /**
         * Creates and returns a new mutable live state.
         *
         * @param state The state of the FSM where this transition applies.
         * @param <T>   The type of the state value, it is expected to be an enum.
         * @return A new mutable live state.
         * @throws NullPointerException If any of the arguments are {@code null}.
         */
        static <T extends FSM> MutableLiveState<T> of(T state) {

            Objects.requireNonNull(state, "state is null");

            // Seeded with its own state, so its first emission equals the FSM's current state and
            // attach ignores it. Only a later different value moves the FSM.
            MutableLiveData<T> liveData = new MutableLiveData<T>(state);

            return new MutableLiveState<>() {
                @Override
                public MutableLiveData<T> getLiveData() {
                    return liveData;
                }

                @Override
                public void postValue(T value) {
                    liveData.postValue(value);
                }

                @Override
                public void setValue(T value) {
                    liveData.setValue(value);
                }

                @Override
                public T getState() {
                    return state;
                }
            };
        }

        /**
         * Returns the <strong>LiveData</strong>.
         *
         * @return The LiveData.
         */
        @Override
        MutableLiveData<T> getLiveData();

        /**
         * Posts a new value to this state. The value will be dispatched to the FSM on the MAIN
         * thread.
         *
         * @param value The new value.
         */
        void postValue(T value);

        /**
         * Sets a new value to this state. The value will be dispatched on the calling thread.
         *
         * @param value The new value.
         */
        void setValue(T value);

    }

    /**
     * Attaches this state to the given transitions, posts the current state to the
     * {@code liveCurrentState} and recurrently calls itself every time the state changes until it
     * reaches a terminal state.
     *
     * @param liveCurrentState The live state that tracks the current state of the FSM.
     * @param lifecycleOwner   The lifecycle owner.
     * @param transitions      The transitions of the FSM.
     * @param currentState     The current state of the FSM.
     * @param terminalStates   The set of all terminal states.
     * @param <T>              The type of the state value, it is expected to be an enum.
     */
    private static <T extends FSM> void attach(MutableLiveData<T> liveCurrentState,
            LifecycleOwner lifecycleOwner, Set<LiveState<T>> transitions, T currentState,
            Set<T> terminalStates) {

        //For every transition ...
        for (LiveState<T> transition : transitions) {

            //Find the one with the matching state
            if (!Objects.equals(transition.getState(), currentState)) {
                // If no transition matches currentState, the loop ends with nothing observed and
                // the FSM stays in that state for good.
                continue;
            }

            //Observe the live data and transition the FSM when it updates
            LiveData<T> liveData = transition.getLiveData();
            // Observation is bound to lifecycleOwner. Nothing is delivered until the owner is
            // started, and once it is destroyed the observer is dropped and the FSM freezes. A
            // newly observed LiveData delivers its latest value when active, so a transition that
            // already holds a different value fires straight away.
            liveData.observe(lifecycleOwner, new Observer<>() {
                // The current state is published with postValue, so it reaches observers of the
                // returned LiveData later on the main thread. Several quick transitions may show
                // up there only as the last one, while the next transition is wired immediately.
                @Override
                public void onChanged(T t) {

                    //Ignore emissions of the value the FSM is already in
                    if (Objects.equals(currentState, t)) {
                        return;
                    }

                    //Stop observing the old transition, we don't want to transition more than once.
                    liveData.removeObserver(this);

                    //Post to the current state
                    liveCurrentState.postValue(t);

                    //Do nothing if we reached a terminal state
                    if (terminalStates.contains(t)) {
                        // The terminal value was already posted above. No observer is added, so
                        // the returned LiveData never changes again.
                        return;
                    }

                    //Attach the new transition
                    attach(liveCurrentState, lifecycleOwner, transitions, t, terminalStates);

                }
            });

            // Stop after the first match so a state never gets two observers at once.
            return;
        }
    }
}
