// A guest's client of the host's two routes: POST /signal and GET /poll.
window.CanastaLanAdapter = {
  signal: function (id, key, message) {
    return fetch('/signal', {
      method: 'POST',
      headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify({ id: id, key: key, message: message })
    }).then(function (response) {
      if (!response.ok) throw new Error('Signal refused: ' + response.status);
    });
  },
  poll: function (id, key) {
    return fetch('/poll?id=' + encodeURIComponent(id) + '&key=' + encodeURIComponent(key))
      .then(function (response) {
        if (!response.ok) throw new Error('Poll refused: ' + response.status);
        return response.json();
      })
      .then(function (body) { return body.messages; });
  }
};
