package inc.yukawa.chain.base.elastic;

import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * A real Elasticsearch 6.8 node in this JVM, for the tests and the example: HTTP on 127.0.0.1 at
 * the given port, its data under target/elastic/. Not part of the library.
 */
public class ElasticNode extends Node {

  /**
   * Constructor
   *
   * @param httpPort the HTTP port; the transport port is 100 above it
   */
  public ElasticNode(int httpPort) {
    super(InternalSettingsPreparer.prepareEnvironment(Settings.builder()
        .put("path.home", "target/elastic/" + httpPort)
        .put("cluster.name", "elastic-node-" + httpPort)
        .put("http.port", httpPort)
        .put("transport.tcp.port", httpPort + 100)
        .put("transport.type", "netty4")
        .put("http.type", "netty4")
        .put("network.host", "127.0.0.1")
        .build(), null), Collections.singletonList(Netty4Plugin.class), false);
  }

  @Override
  protected void registerDerivedNodeNameWithLogger(String nodeName) {
  }

  /**
   * Serve a node on port 9200 until the process is stopped.
   *
   * @param args unused
   * @throws Exception when the node does not start
   */
  public static void main(String[] args) throws Exception {
    new ElasticNode(9200).start();
    Thread.currentThread().join();
  }
}
