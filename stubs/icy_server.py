#!/usr/bin/env python3
"""Stand-in for the station's Shoutcast stream (stm3.example:9648).

A small ICY server: any path is answered with icy-name, icy-description, icy-br and icy-metaint
headers, then with bytes at that bitrate (silence, after a short burst as the client connects)
and, after every icy-metaint bytes, a metadata block StreamTitle='...'; whose title is taken in
turn from the text file given, one "Artist - Track" a line, the next every few seconds (each
client from the first line on).

    python3 stubs/icy_server.py TITLES_FILE [PORT [SECONDS_A_TITLE]]
"""
import socketserver
import sys
import time

BITRATE = 32  # kbit/s
METAINT = 16000  # audio bytes between two metadata blocks (4 s)
BURST_SECONDS = 2
CHUNK = 1000  # METAINT is a multiple of it

titles = [line.strip() for line in open(sys.argv[1], encoding='utf-8') if line.strip()]
port = int(sys.argv[2]) if len(sys.argv) > 2 else 9648
seconds_a_title = float(sys.argv[3]) if len(sys.argv) > 3 else 5


def metadata_block(started):
    title = titles[int((time.monotonic() - started) / seconds_a_title) % len(titles)]
    text = ("StreamTitle='%s';" % title).encode('utf-8')[:255 * 16]
    length = (len(text) + 15) // 16
    return bytes([length]) + text.ljust(length * 16, b'\0')


class Stream(socketserver.StreamRequestHandler):
    def handle(self):
        headers = {}
        for line in iter(self.rfile.readline, b''):
            if not line.strip():
                break
            name, _, value = line.decode('latin-1').partition(':')
            headers[name.strip().lower()] = value.strip()
        with_metadata = headers.get('icy-metadata') == '1'
        self.wfile.write(('HTTP/1.0 200 OK\r\nContent-Type: audio/aacp\r\n'
                          'icy-name: Estacao de teste\r\nicy-description: Transmissao de teste\r\n'
                          'icy-br: %d\r\n%s\r\n' % (BITRATE, 'icy-metaint: %d\r\n' % METAINT if with_metadata else ''))
                         .encode('latin-1'))
        bytes_a_second = BITRATE * 1000 // 8
        first = time.monotonic() - BURST_SECONDS
        sent = 0
        try:
            while True:
                self.wfile.write(bytes(CHUNK))
                sent += CHUNK
                if with_metadata and sent % METAINT == 0:
                    self.wfile.write(metadata_block(first))
                time.sleep(max(0, first + sent / bytes_a_second - time.monotonic()))
        except OSError:
            pass


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


Server(('127.0.0.1', port), Stream).serve_forever()
