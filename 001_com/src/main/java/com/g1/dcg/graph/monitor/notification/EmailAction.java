/*
 * Sends an email when a monitored graph item changes: recipients, subject and body are templates
 * whose tokens are filled by evaluating each one as a string literal in a graph query against
 * bindings that describe the change. For edges, the source and target nodes are also bound, taken
 * from the after state or else the before state. The message is sent through the dispatcher held
 * by NotificationFactory, and Java serialization writes the three fields by hand in a fixed order.
 */
package com.g1.dcg.graph.monitor.notification;

import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.monitor.EventMonitorAction;
import com.g1.dcg.graph.query.QueryUtil;
import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.notifications.NotificationDispatcherException;
import com.pb.spectrum.api.notifications.NotificationMessage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlType(name = "EmailAction")
public class EmailAction extends EventMonitorAction {

  private static final long serialVersionUID = -3711972393357836630L;

  @XmlElementWrapper
  @XmlElement(name = "recipient")
  public List<String> recipients;
  public String subject;

  /**
   * New lines in the message body are converted through AdapterXmlNewLine
   * during XML binding.
   */
  @XmlJavaTypeAdapter(AdapterXmlNewLine.class)
  public String messageBody;

  public EmailAction() {
  }

  /**
   * Subject and body must be non-null, since getBytes is called on both.
   */
  public EmailAction(List<String> recipients, String subject, String messageBody)
      throws UnsupportedEncodingException {
    this.recipients = recipients;
    this.subject = new String(subject.getBytes("UTF-8"), "UTF-8");
    this.messageBody = new String(messageBody.getBytes("UTF-8"), "UTF-8");
  }

  @Override
  protected void execute(Graph graph, DcgPropertyContainer itemBefore, DcgPropertyContainer itemAfter) {
    // Both graphName and modelName are bound to the graph's name, so templates may use either.
    Map<String, Object> bindings = new HashMap<String, Object>();
    bindings.put("graphName", graph.getName());
    bindings.put("modelName", graph.getName());
    bindings.put("itemBefore", itemBefore);
    bindings.put("itemAfter", itemAfter);
    if (itemAfter instanceof DcgEdge) {
      DcgEdge edge = (DcgEdge) itemAfter;
      // If the after state lacks either endpoint, the before state is used instead; it is cast to
      // DcgEdge, so it must also be an edge, and if it too lacks an endpoint the action fails.
      if (edge.getSubject() == null || edge.getObject() == null) {
        edge = (DcgEdge) itemBefore;
        if (edge.getSubject() == null || edge.getObject() == null) {
          throw new IllegalArgumentException(
              "Source/Target nodes missing from edge.");
        }
      }
      bindings.put("source", edge.getSubject());
      bindings.put("target", edge.getObject());
    }
    try {
      List<String> replacedRecipients = new ArrayList<String>(
          recipients.size());
      for (String recipient : recipients) {
        replacedRecipients.add(new String(replaceTokens(graph, bindings, recipient).getBytes("UTF-8"), "UTF-8"));
      }
      String replacedSubject = replaceTokens(graph, bindings, subject);
      String replacedMessageBody = replaceTokens(graph, bindings, messageBody);
      NotificationDispatcher notificationDispatcher = NotificationFactory
          .getNotificationDispatcher();
      notificationDispatcher.send(new NotificationMessage(replacedSubject,
          replacedMessageBody, replacedRecipients));
    } catch (NotificationDispatcherException | UnsupportedEncodingException e) {
      // Dispatcher and encoding failures are rethrown unchecked, so they leave execute without a
      // checked exception.
      throw new RuntimeException(e);
    }
  }

  /**
   * Evaluates the text as a string literal in a graph query so that tokens are
   * replaced from the bindings. Special characters are escaped with '^' before
   * evaluation and restored afterwards.
   */
  private String replaceTokens(Graph graph, Map<String, Object> bindings,
      String text) {
    // Carets are doubled first so the ^n, ^r and ^q sequences added next stand apart from the
    // text's own carets; this lets the text sit inside double quotes without its quotes or line
    // breaks ending the literal, so say "x"^ becomes say ^qx^q^^.
    String s = text.replaceAll(Pattern.quote("^"), "^^");
    s = s.replaceAll(Pattern.quote("\n"), "^n");
    s = s.replaceAll(Pattern.quote("\r"), "^r");
    s = s.replaceAll(Pattern.quote("\""), "^q");
    String script = "\"" + s + "\".toString()";
    Object object = QueryUtil.queryGraphInTx(graph, script, bindings);
    String replaced;
    // The query may return a list, whose first element is then the result, or a plain string.
    if (object instanceof ArrayList) {
      replaced = ((ArrayList<String>) object).get(0);
    } else {
      replaced = (String) object;
    }
    // Undoing the escapes turns say ^qx^q^^ back into say "x"^.
    s = replaced.replaceAll(Pattern.quote("^q"), "\"");
    s = s.replaceAll(Pattern.quote("^r"), "\r");
    s = s.replaceAll(Pattern.quote("^n"), "\n");
    return s.replaceAll(Pattern.quote("^^"), "^");
  }

  private void readObject(ObjectInputStream objectInputStream)
      throws IOException, ClassNotFoundException {
    // Fields are read in the order writeObject writes them, so changing one side alone breaks
    // existing serialized data.
    recipients = (List<String>) objectInputStream.readObject();
    subject = objectInputStream.readUTF();
    messageBody = objectInputStream.readUTF();
  }

  private void writeObject(ObjectOutputStream objectOutputStream)
      throws IOException {
    // writeUTF needs a non-null subject and body and fails on strings longer than 65535 encoded
    // bytes.
    objectOutputStream.writeObject(recipients);
    objectOutputStream.writeUTF(subject);
    objectOutputStream.writeUTF(messageBody);
  }
}
