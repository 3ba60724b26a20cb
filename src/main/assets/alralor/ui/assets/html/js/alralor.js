/*
 * Page side of the native bridge. A page calls AlraLorNative.Method(JSON.stringify({method, promiseId, ...}));
 * native answers through AlraLor.resolvePromise({promiseId, result, error}).
 */
var AlraLor = {
    seq: 0,
    pending: {},

    /** Calls a JsApi method; the promise resolves with native's answer {promiseId, result, error}. */
    call: function (method, args) {
        var msg = args || {};
        msg.method = method;
        msg.promiseId = String(++AlraLor.seq);
        return new Promise(function (resolve) {
            AlraLor.pending[msg.promiseId] = resolve;
            AlraLorNative.Method(JSON.stringify(msg));
        });
    },

    resolvePromise: function (obj) {
        var resolve = AlraLor.pending[obj.promiseId];
        delete AlraLor.pending[obj.promiseId];
        if (resolve) {
            resolve(obj);
        }
    },

    /** The back key: native runs its own back logic. */
    proceeBackNavigation: function () {
        AlraLorNative.Method(JSON.stringify({method: "backNavigation"}));
    },

    /** The page data as an object, {} when there is none. */
    pageData: function () {
        return AlraLor.call("pageData").then(function (r) {
            if (typeof r.result !== "string") {
                return r.result || {};
            }
            try {
                return JSON.parse(r.result);
            } catch (e) {
                return {};
            }
        });
    },

    /** Puts text into the element with this id. */
    show: function (id, text) {
        document.getElementById(id).textContent = text;
    }
};
