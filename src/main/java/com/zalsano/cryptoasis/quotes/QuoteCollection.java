/*
 * Loads every quote from the quotes.xml asset into a list read by index, once, at construction.
 * getInstance keeps the first instance built along with the context it was given, and later calls
 * return that instance whatever context they pass.
 */
package com.zalsano.cryptoasis.quotes;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class QuoteCollection {

	private static QuoteCollection _instance;
	private Context _context;

	private final ArrayList<Quote> _quotes = new ArrayList<Quote>();

	public QuoteCollection(Context context) {
		_context = context;
		readQuotes();
	}

	public static QuoteCollection getInstance(Context context) {
		if (_instance == null) {
			_instance = new QuoteCollection(context);
			return _instance;
		} else
			return _instance;
	}

	public int getCount() {
		return _quotes.size();
	}

	public Quote get(int index) {
		return _quotes.get(index);
	}

	private void readQuotes() {
		// Any exception while opening or parsing ends reading silently; quotes added before it
		// stay, so the list can be short or empty.
		try {
			InputStream inputStream = _context.getAssets().open("quotes.xml");

			if (inputStream != null) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc;
				try {
					doc = db.parse(inputStream);
				} finally {
					// The stream is closed whether or not parsing succeeds.
					inputStream.close();
				}
				NodeList entries = doc.getElementsByTagName("Quote");
				for (int i = 0; i < entries.getLength(); i++) {
					Element e = (Element) entries.item(i);

					String author = e.getAttribute("Author");
					// The quote text is the value of the element's first child node.
					String quote = e.getChildNodes().item(0).getNodeValue();
					// Must match a Difficulty name exactly, case included, and Index must parse as
					// an integer.
					String diff = e.getAttribute("Difficulty");
					int index = Integer.valueOf(e.getAttribute("Index"));

					Quote q = new Quote(author, quote, Quote.Difficulty.valueOf(diff), index);
					_quotes.add(q);
				}
			}

		} catch (Exception e) {
		}
	}
}
