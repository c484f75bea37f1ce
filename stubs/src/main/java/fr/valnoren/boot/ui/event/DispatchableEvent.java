// Stand-in for the in-house framework's dispatchable UI event marker (fr.valnoren.boot).
package fr.valnoren.boot.ui.event;

/** An event that the dispatch event bus may keep for the page rendered by this request or after its redirect. */
public interface DispatchableEvent {
}
