/*
 * Row data for one message event; Lombok generates its accessors and an all-arguments constructor,
 * and equality compares only id.
 */
package msh.zr.web.views.events;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class MessageEventItem
{
	@EqualsAndHashCode.Include
	private Long id;
	private String eventTime;
	private String type;
	private String mshId;
	private String queueId;
	private int processTimeMs;
	private String status;
	private String sender;
	private String recipients;
	private String subject;
}
