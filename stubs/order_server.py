#!/usr/bin/env python3
"""Stand-in for the snack shop's order server, which can't be had here.

It speaks what MainActivity's threads speak on TCP, one request a connection, one line each way:
  getmenu              answers menu_id,category,name,price:... from order_menu, then reads the client's "success"
  list:<source>:<sql>  runs the insert into order_list and answers "success", or "false" when the SQL fails
order_menu is filled at start from a menu file in the format of res/raw/snack (by default the app's own).
"""
import argparse
import os
import socketserver
import sqlite3

parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
parser.add_argument('--host', default='127.0.0.1')
parser.add_argument('--port', type=int, default=20186)
parser.add_argument('--menu', default=os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'res', 'raw', 'snack'))
parser.add_argument('--db', default='order_server.db')
args = parser.parse_args()

db = sqlite3.connect(args.db)
db.executescript('''
drop table if exists order_menu;
create table order_menu(menu_id integer primary key, category text, name text, price real);
create table if not exists order_list(id integer primary key, order_source text, order_date text,
    table_number integer, order_content text, order_status integer);
''')
with open(args.menu, encoding='utf-8') as menu:
    for line in menu:
        if line.strip():
            db.execute('insert into order_menu(category, name, price) values (?, ?, ?)', line.strip().split(','))
db.commit()


class OrderHandler(socketserver.StreamRequestHandler):
    def handle(self):
        line = self.rfile.readline().decode('utf-8').rstrip('\r\n')
        if line == 'getmenu':
            rows = db.execute('select * from order_menu order by menu_id')
            self.answer(':'.join(','.join(str(value) for value in row) for row in rows))
            self.rfile.readline()
        elif line.startswith('list:'):
            source, sql = line[len('list:'):].split(':', 1)
            try:
                db.execute(sql)
                db.commit()
            except sqlite3.Error as error:
                print('refused order from', source, error, flush=True)
                self.answer('false')
                return
            print('order', db.execute('select * from order_list order by id desc limit 1').fetchone(), flush=True)
            self.answer('success')

    def answer(self, text):
        self.wfile.write((text + '\n').encode('utf-8'))


socketserver.TCPServer.allow_reuse_address = True
with socketserver.TCPServer((args.host, args.port), OrderHandler) as server:
    print('order server on %s:%d' % (args.host, args.port), flush=True)
    server.serve_forever()
