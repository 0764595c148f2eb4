package msh.zr.web.views.events;

/**
 * One event with its processing trace and message bodies; a body is null when none was stored, and its
 * {@code storedRemotely} flag is true when the event names a body file that cannot be read here.
 */
public record MessageEventDetail(MessageEventItem summary,
		String trace,
		String bodyBefore,
		boolean bodyBeforeStoredRemotely,
		String bodyAfter,
		boolean bodyAfterStoredRemotely) {
}
