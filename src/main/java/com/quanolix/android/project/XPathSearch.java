/*
 * A command-line tool that loads an XML document, evaluates an XPath expression on it, and prints
 * each matching node. The document comes from a URL, or from a local file when the string is not a
 * valid URL. process(String, String) returns the matches, or null when there are none.
 * process(String[]) reports the null case as "Nothing found.".
 */
package com.quanolix.android.project;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XPathSearch {

  public static void main(String[] argv) {
    try {
      // With fewer than two arguments, it prints the usage line and exits with status -1.
      if (argv.length < 2) {
        System.out.println("Usage: java XPathTest <URL> <XPath pattern>");
        System.exit(-1);
      }
      process(argv);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void process(String[] args) throws Exception {
    if (args.length < 2) {
      // The same check protects direct callers; in that case it prints an empty line and exits
      // with status 1.
      System.out.println();
      System.exit(1);
    }

    NodeList nodes = process(args[0], args[1]);

    if (nodes != null) {
      int n = nodes.getLength();
      if (n > 0) {
        for (int i = 0; i < n; i++) {
          // Each node is printed through its toString.
          System.out.println(nodes.item(i));
        }
        return;
      }
    }

    System.out.println("Nothing found.");
  }

  public static NodeList process(String url, String xpathExpr) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setValidating(false);
    dbf.setIgnoringElementContentWhitespace(true);

    // Do not resolve external entities
    try {
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (ParserConfigurationException e) {
      // Feature not supported by this parser
    }

    DocumentBuilder db = dbf.newDocumentBuilder();
    
    InputStream is = null;
    
    // A string such as a bare path throws MalformedURLException and is opened as a file instead.
    try {
    	is = new URL(url).openStream();
    }
    catch (MalformedURLException e) {
    	is = new FileInputStream(url);
    }

    Document doc = db.parse(new InputSource(is));
    // Adjacent text nodes are merged before the XPath expression is evaluated.
    doc.getDocumentElement().normalize();

    XPathFactory xpf = XPathFactory.newInstance();
    XPath xpath = xpf.newXPath();
    NodeList nodeList = (NodeList)xpath.evaluate(xpathExpr, doc, XPathConstants.NODESET);

    NodeList finalNodeList = null;

    // An empty node set is turned into null, so callers only need to test for null.
    int n = nodeList.getLength();
    if (n > 0) {
    	finalNodeList = nodeList;
    }
    
    return finalNodeList;
  }
}
