package com.drarorel.android.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * A NodeList without the whitespace-only text nodes that indentation leaves between elements, so
 * item(0) is the first element or the first real text. item returns null outside the list.
 */
public class NdList implements NodeList {
	private List<Node> mNodes = new ArrayList<Node>();

	public NdList(NodeList nodes) {
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.TEXT_NODE
						&& node.getNodeValue().trim().length() == 0) {
					continue;
				}
				mNodes.add(node);
			}
		}
	}

	@Override
	public int getLength() {
		return mNodes.size();
	}

	@Override
	public Node item(int index) {
		if (index < 0 || index >= mNodes.size()) {
			return null;
		}
		return mNodes.get(index);
	}
}
