import Quill from 'quill';
import 'quill/dist/quill.snow.css';

// Light DOM: Quill's selection handling does not reach into shadow roots.
const style = document.createElement('style');
style.textContent = 'zr-quill{display:block}zr-quill[hidden]{display:none}.ql-editor{min-height:200px}';
document.head.append(style);

customElements.define('zr-quill', class extends HTMLElement {
  connectedCallback() {
    if (this.quill) return;
    this.quill = new Quill(this.appendChild(document.createElement('div')), { theme: 'snow' });
    this.value = this._value;
    this.quill.root.addEventListener('blur', () => {
      // Quill 2.0.3 writes every space as &nbsp; and may leave its caret placeholder in the HTML.
      this._value = this.quill.getSemanticHTML().replaceAll('&nbsp;', ' ')
        .replace(/<span class="ql-cursor">\uFEFF<\/span>/g, '');
      this.dispatchEvent(new Event('change'));
    });
  }

  get value() { return this._value; }

  set value(html) {
    this._value = html || '';
    this.quill?.setContents(this.quill.clipboard.convert({ html: this._value }), 'silent');
  }

  focusStart() {
    this.quill.setSelection(0, 0);
    this.quill.root.scrollTop = 0;
  }
});
