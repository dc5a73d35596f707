/*
 * Checks, inside a diagnostics test scope, whether events reached their destination. It picks a
 * target label from the consumer, counts the sent events by name, then runs two named tests.
 */
package com.npaw.shared.diagnostics

import com.npaw.shared.core.EventConsumer
import com.npaw.shared.diagnostics.dsl.DiagnosticsTestScope
import com.npaw.shared.diagnostics.dsl.Fail
import com.npaw.shared.diagnostics.dsl.Pass
import com.npaw.shared.diagnostics.dsl.Warn
import com.npaw.shared.diagnostics.utils.prettyString

internal suspend fun DiagnosticsTestScope.testSentEvents(
    eventConsumer: EventConsumer,
    sentEvents: List<DataEventInfo>,
    mandatoryEventNames: Set<String>
) {
    val target = when (eventConsumer) {
        EventConsumer.NQS -> "server"
        EventConsumer.OFFLINE -> "database"
        // Returns before any test runs, so no result is recorded for discarded events.
        EventConsumer.BLACK_HOLE -> {
            logWarning("Ignoring sent events, as they are discarded in offline mode")
            return
        }
    }

    // Counts events per name, e.g. [start, ping, ping] gives {start=1, ping=2}; the keys feed the
    // mandatory check.
    val sentEventCountByName = sentEvents.groupingBy { it.name }.eachCount()
    test("Any event sent to $target") {
        if (sentEvents.isNotEmpty()) {
            Pass("YES - Sent events: (${sentEventCountByName.prettyString()})")
        } else {
            Fail("NO")
        }
    }

    test("All mandatory events sent to $target") {
        // Set difference of names that are required but never counted; repeated events make no
        // difference.
        val missingMandatoryEvents = mandatoryEventNames - sentEventCountByName.keys
        if (missingMandatoryEvents.isEmpty()) {
            Pass("YES")
        } else {
            // Missing mandatory events only warn, whereas an empty send list fails.
            Warn("NO - Missing mandatory events: (${missingMandatoryEvents.joinToString(", ")})")
        }
    }
}
