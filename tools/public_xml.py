#!/usr/bin/env python3
"""Pins every resource that src/main/res ships to its number in R.java.

Writes src/main/res/values/public.xml (and values/ids.xml, one declaration for each R.id), so
that aapt gives each resource the id that the code's R.java holds. Run it after adding a resource.
"""
import os
import re

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RES = os.path.join(ROOT, 'src/main/res')
R_JAVA = os.path.join(ROOT, 'src/main/java/cn/quavora/android/R.java')

r_ids = {}
kind = None
for line in open(R_JAVA, encoding='utf-8'):
    m = re.search(r'class (\w+) \{', line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r'int (\w+)=(0x[0-9a-f]+);', line)
    if m and kind:
        r_ids[(kind, m.group(1))] = m.group(2)

shipped = set(('id', name) for (k, name) in r_ids if k == 'id')
values_tags = {'string': 'string', 'color': 'color', 'integer-array': 'array', 'string-array': 'array',
               'array': 'array', 'style': 'style', 'dimen': 'dimen'}
for folder in os.listdir(RES):
    kind = folder.split('-')[0]
    for name in os.listdir(os.path.join(RES, folder)):
        path = os.path.join(RES, folder, name)
        if kind == 'values':
            if name in ('public.xml', 'ids.xml'):
                continue
            text = open(path, encoding='utf-8').read()
            for tag, name in re.findall(r'<([\w-]+)\s+name="([\w.]+)"', text):
                if tag in values_tags:
                    shipped.add((values_tags[tag], name.replace('.', '_')))
        else:
            shipped.add((kind, name.split('.')[0]))

with open(os.path.join(RES, 'values/ids.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (k, name) in sorted(r_ids):
        if k == 'id':
            out.write('    <item type="id" name="%s"/>\n' % name)
    out.write('</resources>\n')

with open(os.path.join(RES, 'values/public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (k, name) in sorted(shipped):
        if (k, name) in r_ids:
            out.write('    <public type="%s" name="%s" id="%s"/>\n' % (k, name, r_ids[(k, name)]))
    out.write('</resources>\n')
