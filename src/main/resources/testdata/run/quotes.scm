'a
(quote a)
''a
'(quote a)
'(1 '2 three)
'()
