/*
 * Builds a named control route whose controls are taken from an event by matching ids read from a
 * byte payload. The constructor splits the payload into 16-byte entries and reads each as a UUID.
 * It looks each UUID up among the event's controls and keeps the matches in payload order.
 * Metadata is created with a null argument, and both property getters return null.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.asio.lib.api.protocol.ProtocolException;
import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.attachment.AbstractAttachable;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.metadata.IMetadata;
import com.gallato.model.lib.api.metadata.IMetadataFactory;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ControlRoute extends AbstractAttachable implements IControlRoute {

	private static final IMetadataFactory METADATA_FACTORY = ModelLocator.getMetadataFactory();
	private IMetadata metadata;

	private UUID id;
	private String name;
	private List<IControl> controls;

	public ControlRoute(UUID id, String name, IEvent event, DataLatestBytes data) {

		this.id = id;
		this.name = name;
		this.metadata = METADATA_FACTORY.createMetadata(null);
		this.controls = new ArrayList<IControl>();

		initializeControls(event, data.getBytes());

	}

	private void initializeControls(IEvent e, byte[] payload) {

		// A length that is not a multiple of 16 is rejected before any read. For example, 40 bytes
		// throws, while 32 bytes gives two ids. An empty payload passes and adds no controls.
		if ((payload.length % 16) != 0) {
			throw new ProtocolException("MarkRoute");
		}

		int len = payload.length / 16;

		ByteBuffer bb = ByteBuffer.wrap(payload);

		List<IControl> controls = e.getControls();

		while (len-- != 0) {

			UUID controlId = SerializationHelper.getUUID(bb);

			// Every control with a matching id is added, so an id repeated in the payload adds the
			// same control twice. An id with no match is skipped without error.
			for (IControl control : controls) {
				if (control.getId().equals(controlId)) {
					this.controls.add(control);
				}
			}

		}
	}

	/**
	 * This returns the route's own list, so changes made by a caller change this route.
	 */
	public List<IControl> getControls() {
		return controls;
	}

	public String getName() {
		return this.name;
	}

	public UUID getId() {
		return this.id;
	}

	@Override
	public IMetadata getMetadata() {
		return this.metadata;
	}

	@Override
	public Object getProperty(String name) {
		return null;
	}

	@Override
	public Object getProperty(String name, int index) {
		return null;
	}

}
