/* Small DOM helpers used by app.js. */
var vendor = {
    /* Makes an element with the given attributes (properties) and children (elements or text). */
    h: function (tag, attrs, children) {
        var el = document.createElement(tag);
        var name;
        for (name in (attrs || {})) {
            if (attrs.hasOwnProperty(name)) {
                el[name] = attrs[name];
            }
        }
        (children || []).forEach(function (child) {
            el.appendChild(typeof child === "string" ? document.createTextNode(child) : child);
        });
        return el;
    },
    /* Runs fn once the page's elements exist. */
    ready: function (fn) {
        if (document.readyState === "loading") {
            document.addEventListener("DOMContentLoaded", fn);
        } else {
            fn();
        }
    }
};
