/*
 * Builds the survey form from SURVEY (set by index.html).
 * schema:  JSON schema of one object: {"type":"object","properties":{"<name>":{"type":"string","enum":[...]}, ...},
 *          "required":["<name>"]}. A string with enum is a radio group, an array whose items have an enum is a
 *          checkbox group, a string with maxLength over 100 is a text area, anything else a text field.
 * labels:  {"title":"...","<name>":{"title":"question text","enum":{"<value>":"text of that choice"}}};
 *          a missing label shows the name / value.
 * prefill: {"<name>":value} first values; saved.value (the data last reported by getJsonFormData) wins over it.
 * Data reported to the app: JSON text of {"<name>":"<value>"}, an array of values for checkbox groups.
 */
(function () {
    var h = vendor.h;

    function fields() {
        var properties = (SURVEY.schema && SURVEY.schema.properties) || {};
        var required = (SURVEY.schema && SURVEY.schema.required) || [];
        return Object.keys(properties).map(function (name) {
            var p = properties[name];
            var field = {name: name, required: required.indexOf(name) >= 0, options: []};
            if (p.type === "array" && p.items && p.items.enum) {
                field.type = "checkbox";
                field.options = p.items.enum;
            } else if (p.enum) {
                field.type = "radio";
                field.options = p.enum;
            } else {
                field.type = p.maxLength > 100 ? "textarea" : "text";
            }
            return field;
        });
    }

    function label(name) {
        var l = SURVEY.labels[name];
        return (l && typeof l.title === "string") ? l.title : name;
    }

    function optionLabel(name, option) {
        var l = SURVEY.labels[name];
        return (l && l.enum && typeof l.enum[option] === "string") ? l.enum[option] : String(option);
    }

    function initialValue(name) {
        var saved = SURVEY.saved && SURVEY.saved.value;
        if (saved && saved.hasOwnProperty(name)) {
            return saved[name];
        }
        return SURVEY.prefill.hasOwnProperty(name) ? SURVEY.prefill[name] : null;
    }

    function input(field, value) {
        switch (field.type) {
        case "radio":
        case "checkbox":
            return field.options.map(function (option) {
                var checked = field.type === "checkbox" ? (value || []).indexOf(option) >= 0 : value === option;
                return h("label", {className: "option"}, [
                    h("input", {type: field.type, name: field.name, value: option, checked: checked}),
                    " " + optionLabel(field.name, option)
                ]);
            });
        case "textarea":
            return [h("textarea", {name: field.name, rows: 4, value: value || ""})];
        default:
            return [h("input", {type: "text", name: field.name, value: value || ""})];
        }
    }

    function build() {
        var form = document.getElementById("survey-form");
        form.innerHTML = "";
        fields().forEach(function (field) {
            var box = h("div", {className: "field" + (field.required ? " required" : "")},
                [h("span", {className: "question"}, [label(field.name)])].concat(input(field, initialValue(field.name))));
            box.setAttribute("data-name", field.name);
            form.appendChild(box);
        });
    }

    function collect() {
        var form = document.getElementById("survey-form");
        var data = {};
        fields().forEach(function (field) {
            var values = [];
            Array.prototype.forEach.call(form.querySelectorAll("[name='" + field.name + "']"), function (el) {
                if ((el.type !== "radio" && el.type !== "checkbox") || el.checked) {
                    values.push(el.value);
                }
            });
            data[field.name] = field.type === "checkbox" ? values : (values[0] || "");
        });
        return data;
    }

    /* Marks the required fields left empty; returns the first of them, or null. */
    function missing(data) {
        var first = null;
        fields().forEach(function (field) {
            var box = document.querySelector(".field[data-name='" + field.name + "']");
            var empty = field.required && data[field.name].length === 0;
            box.className = box.className.replace(" missing", "") + (empty ? " missing" : "");
            if (empty && !first) {
                first = box;
            }
        });
        return first;
    }

    /* Called by the app when its screen pauses: reports the current data. */
    window.getJsonFormData = function () {
        SURVEY.pause(JSON.stringify(collect()));
    };

    vendor.ready(function () {
        try {
            build();
        } catch (e) {
            alert(e.message);
        }
        document.getElementById("clear-button").onclick = function () {
            SURVEY.saved = {};
            SURVEY.prefill = {};
            build();
        };
        document.getElementById("next-button").onclick = function () {
            var data = collect();
            var first = missing(data);
            if (first) {
                first.scrollIntoView();
            } else {
                SURVEY.submit(JSON.stringify(data));
            }
        };
    });
})();
