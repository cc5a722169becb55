// Base of the qhplatform object. HqAppRunActivity appends one stub per native method.
// Calls go to native as console messages "native:<name>@<methodid>(<JSON array of args>)";
// results come back through qhplatform.CallFromNative(methodid, argsArray).
var qhplatform = window.qhplatform || {};
window.qhplatform = qhplatform;

qhplatform.CallBackMethods = {
    map: {},
    add: function (id, func) { this.map[id] = func; },
    items: function (id) { return this.map[id]; },
    remove: function (id) { delete this.map[id]; }
};

qhplatform.CallNativeMethod = function (name) {
    var args = Array.prototype.slice.call(arguments, 1);
    var callback = null;
    if (args.length > 0 && typeof args[args.length - 1] === 'function') {
        callback = args.pop();
    }
    var methodid = name + '_' + (new Date()).getTime() + parseInt(Math.random() * 10000);
    if (callback) {
        this.CallBackMethods.add(methodid, callback);
    }
    console.log('native:' + name + '@' + methodid + '(' + JSON.stringify(args) + ')');
};

qhplatform.CallFromNative = function (methodid, args) {
    var func = this.CallBackMethods.items(methodid);
    if (typeof func === 'function') {
        func.apply(null, args);
    }
};
