(function (target) {
    target.onMessage = function (message) {
        AndroidInterface.onMessage(String(message));
    };
})(window.%s = window.%s || {});
