// The graph page: fetches the nodes and edges named by data-api and draws them with vis-network.
(function () {
  var container = document.getElementById("graph");
  fetch(container.getAttribute("data-api")).then(function (r) { return r.json(); }).then(function (data) {
    var nodes = new vis.DataSet(data.nodes);
    var network = new vis.Network(container, { nodes: nodes, edges: new vis.DataSet(data.edges) },
      { edges: { arrows: "to" } });
    network.on("click", function (p) {
      if (p.nodes.length === 0) return;
      var node = nodes.get(p.nodes[0]);
      if (node && node.href) window.location = node.href;
    });
  });
})();
