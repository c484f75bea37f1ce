/*
 * Application event with no fields of its own, built through the no-argument constructor.
 */
package info.seltanix.awsign.event;

import fr.valnoren.boot.mvc.event.ApplicationEvent;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class TestVerificationServiceEvent extends ApplicationEvent
{
    private static final long serialVersionUID = 1727755182637349737L;
}
